/*
 * Relays sync progress from the download thread to the main thread by posting each update as a
 * ProgressPostTask, so the loading widgets are only touched there.
 */
package com.tordetix.android;

import unnamed.SyncProgressListener;

class DownloadProgressListener implements SyncProgressListener {
    final DownloadTask task;
    DownloadProgressListener(final DownloadTask downloadTask) {
        this.task = downloadTask;
    }
    @Override
    public void onProgress(final long done, final long total, final int stage, final int remaining) {
        this.task.activity.handler.post(new ProgressPostTask(this, done, total, stage, remaining));
    }
}
