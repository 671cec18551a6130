/*
 * Save-button handler that holds the activity, donation request and encoded QR matrix from
 * DonationDialog.show. Each click starts a separate save thread with them through startSave.
 */
package com.tordetix.app;

import android.view.View;

import com.tordetix.android.PipActivity;

class SaveImageClickListener implements View.OnClickListener {
    final PipActivity activity;
    final DonationRequest info;
    final boolean[][] qrMatrix;

    SaveImageClickListener(PipActivity activity, DonationRequest info, boolean[][] qrMatrix) {
        this.activity = activity;
        this.info = info;
        this.qrMatrix = qrMatrix;
    }

    @Override
    public void onClick(View v) {
        DonationDialog.startSave(activity, info, qrMatrix);
    }
}
