/*
 * Posted once by the layout listener; calls batDau on the main thread to begin loading.
 */
package com.tordetix.android;

class StartLoadTask implements Runnable {
    final LayoutChangeListener listener;
    StartLoadTask(final LayoutChangeListener layoutChangeListener) {
        this.listener = layoutChangeListener;
    }
    public void run() {
        this.listener.activity.batDau();
    }
}
