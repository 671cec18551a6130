package com.tordetix.android;

import unnamed.FrameListener;

class DownloadProgressListener implements FrameListener {
    final DownloadTask task;
    DownloadProgressListener(final DownloadTask downloadTask) {
        this.task = downloadTask;
    }
    @Override
    public void onFrame(final long done, final long total, final int stage, final int status) {
        // Called on the sync thread. Each call posts its own task, because views may only be
        // touched on the main thread.
        this.task.activity.handler.post(new ProgressPostTask(this, done, total, stage, status));
    }
}
