/*
 * Reacts to every layout of the main view by refreshing the gesture exclusion strips, and on the
 * first landscape layout posts a StartLoadTask so loading begins after the layout pass.
 */
package com.tordetix.android;

import android.view.View;

class LayoutChangeListener implements View.OnLayoutChangeListener {
    final PipActivity activity;
    LayoutChangeListener(final PipActivity pipActivity) {
        this.activity = pipActivity;
    }
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final int width = right - left;
        final int height = bottom - top;
        this.activity.loaiTruCuChiCanh();
        // Start loading once, after the first landscape layout.
        if (width > height && width > 0 && !this.activity.daTuBatDau) {
            // Set before posting, so later layouts never post a second start: 1520x720 starts, a
            // repeat of 1520x720 or a 720x1520 layout does not.
            this.activity.daTuBatDau = true;
            this.activity.handler.post(new StartLoadTask(this));
        }
    }
}
