/*
 * Handles the exit dialog's confirm button by calling PipActivity.thoatApp, which ends the
 * process.
 */
package com.tordetix.android;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {
    ExitClickListener() {
    }
    public void onClick(final DialogInterface dialogInterface, final int which) {
        PipActivity.thoatApp();
    }
}
