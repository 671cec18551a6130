/*
 * Plain mutable result object with public fields and no logic; whoever reads the link fills it in,
 * and amount stays 0 until set.
 */
package com.tordetix.app;

/**
 * What a donation link asks for, as VietQrHelper.parseDonationUrl reads it. errorMessage is set
 * instead of the rest when the link is not valid; bankAccount is null when the link names no
 * known receiving account.
 */
public class DonationRequest {
    public String errorMessage;
    public long amount;
    public String prize;
    public String username;
    public String transferContent;
    public BankAccount bankAccount;
}
