/*
 * Runs the data sync on the background thread that batDau starts and logs its timing. It always
 * posts a DownloadDoneTask to the main thread, carrying null on success or the failure message.
 */
package com.tordetix.android;

import java.io.PrintStream;

import unnamed.StatsRecord;

class DownloadTask implements Runnable {
    final PipActivity activity;
    DownloadTask(final PipActivity pipActivity) {
        this.activity = pipActivity;
    }
    @Override
    public void run() {
        final PrintStream out = System.out;
        out.println("[kho] bat dau");
        String error;
        try {
            if (PipActivity.kho.clearCache()) {
                out.println("[kho] co Sua loi: da xoa kho, tai lai");
            }
            final long start = System.currentTimeMillis();
            final StatsRecord stats = PipActivity.kho.sync(new DownloadProgressListener(this));
            out.println("[kho] xong " + PipActivity.kho.size() + "/" + stats.total + " " + stats + " ms=" + (System.currentTimeMillis() - start));
            error = null;
        }
        catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so any failure still
            // yields a non-null error and takes the retry path.
            error = String.valueOf(t.getMessage());
            System.out.println("[kho] LOI " + t);
        }
        this.activity.handler.post(new DownloadDoneTask(this, error));
    }
}
