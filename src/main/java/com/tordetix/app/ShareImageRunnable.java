/*
 * Runs on the UI thread: wraps the share intent in a chooser and starts it from the task's
 * activity. The read-URI grant is added to the chooser as well, and any failure shows a toast
 * instead.
 */
package com.tordetix.app;

import android.content.Intent;
import android.widget.Toast;

class ShareImageRunnable implements Runnable {
    final SaveImageTask saveTask;
    final Intent intent;

    ShareImageRunnable(final SaveImageTask saveTask, final Intent intent) {
        this.saveTask = saveTask;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            Intent chooser = Intent.createChooser(intent, "Lưu ảnh");
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            saveTask.activity.startActivity(chooser);
        } catch (Throwable e) {
            Toast.makeText(saveTask.activity, "Không lưu được ảnh.", Toast.LENGTH_LONG).show();
        }
    }
}
