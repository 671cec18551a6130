/*
 * Finishes a background data sync on the main thread: it clears the loading flag, then either
 * warms the cache and starts the game once, or shows the retry screen.
 */
package com.tordetix.android;

import unnamed.CacheWarmer;

class DownloadDoneTask implements Runnable {
    final DownloadTask task;
    final String error;
    DownloadDoneTask(final DownloadTask downloadTask, final String error) {
        this.task = downloadTask;
        this.error = error;
    }
    public void run() {
        this.task.activity.dangTai = false;
        if (this.error == null) {
            CacheWarmer.warm(PipActivity.kho);
            this.task.activity.startMidletOnce();
        } else {
            this.task.activity.baoLoiTai();
        }
    }
}
