/*
 * Carries one progress snapshot from the sync thread to the main thread and hands its four values
 * to baoTienDo, which updates the loading text and bar.
 */
package com.tordetix.android;

class ProgressPostTask implements Runnable {
    final DownloadProgressListener listener;
    final long done;
    final long total;
    final int stage;
    final int remaining;
    ProgressPostTask(final DownloadProgressListener downloadProgressListener, final long done, final long total, final int stage, final int remaining) {
        this.listener = downloadProgressListener;
        this.done = done;
        this.total = total;
        this.stage = stage;
        this.remaining = remaining;
    }
    public void run() {
        this.listener.task.activity.baoTienDo(this.done, this.total, this.stage, this.remaining);
    }
}
