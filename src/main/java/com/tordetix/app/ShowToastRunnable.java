/*
 * Runnable posted by DonationDialog.showToast that shows the message as a long toast on the
 * activity.
 */
package com.tordetix.app;

import android.widget.Toast;

import com.tordetix.android.PipActivity;

class ShowToastRunnable implements Runnable {
    final PipActivity activity;
    final String message;

    ShowToastRunnable(PipActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
