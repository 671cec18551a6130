/*
 * Restarts loading when the retry button is pressed; batDau runs again because DownloadDoneTask
 * cleared dangTai first.
 */
package com.tordetix.android;

import android.view.View;

class RetryClickListener implements View.OnClickListener {
    final PipActivity activity;
    RetryClickListener(final PipActivity pipActivity) {
        this.activity = pipActivity;
    }
    public void onClick(final View view) {
        this.activity.batDau();
    }
}
