/*
 * Immutable holder of one account's four strings; the constructor stores them exactly as given,
 * with no checks, so any of them may be null.
 */
package com.tordetix.app;

/**
 * A receiving bank account: the bank's short id in links, its display name, its NAPAS BIN and the
 * account number.
 */
public class BankAccount {
    public final String bankId;
    public final String bankName;
    public final String bankBin;
    public final String accountNumber;

    public BankAccount(String bankId, String bankName, String bankBin, String accountNumber) {
        this.bankId = bankId;
        this.bankName = bankName;
        this.bankBin = bankBin;
        this.accountNumber = accountNumber;
    }
}
