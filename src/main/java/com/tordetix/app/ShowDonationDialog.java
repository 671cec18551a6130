/*
 * UI-thread runnable posted by handleLink. It calls DonationDialog.show with the start time for
 * its log, and catches and logs any exception by class name so it doesn't escape.
 */
package com.tordetix.app;

import com.tordetix.android.PipActivity;

class ShowDonationDialog implements Runnable {
    final PipActivity activity;
    final DonationRequest info;
    final long time;

    ShowDonationDialog(PipActivity activity, DonationRequest info, long time) {
        this.activity = activity;
        this.info = info;
        this.time = time;
    }

    @Override
    public void run() {
        try {
            DonationDialog.show(activity, info, time);
        } catch (Throwable err) {
            System.out.println("[ungho] khong hien duoc hop: " + err.getClass().getName());
        }
    }
}
