/*
 * Worker-thread job that renders the share image and stores it. On API 29 and up, unless
 * legacyStorage is set, it inserts a pending MediaStore entry, writes the PNG into it, clears the
 * pending flag and shows a toast. Otherwise it writes the file into AnhUngHo's cache folder and
 * posts a share chooser through ShareImageRunnable. Any failure is logged by class name and
 * reported with a toast.
 */
package com.tordetix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.tordetix.android.PipActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

class SaveImageTask implements Runnable {
    final DonationRequest info;
    final boolean[][] qrMatrix;
    final PipActivity activity;

    SaveImageTask(DonationRequest info, boolean[][] qrMatrix, PipActivity activity) {
        this.info = info;
        this.qrMatrix = qrMatrix;
        this.activity = activity;
    }

    @Override
    public void run() {
        String name = VietQrHelper.getImageFileName(info);
        try {
            Bitmap shareImage = DonationDialog.createShareBitmap(info, qrMatrix);
            // API 29 is where the MediaStore relative_path and is_pending columns exist.
            if (Build.VERSION.SDK_INT >= 29 && !DonationDialog.legacyStorage) {
                android.content.ContentResolver resolver = activity.getContentResolver();
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("_display_name", name);
                values.put("mime_type", "image/png");
                values.put("relative_path", DonationDialog.SAVE_FOLDER);
                // With is_pending set to 1, the entry stays hidden from other apps until the write
                // finishes.
                values.put("is_pending", Integer.valueOf(1));
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // A null URI means no row was created; throwing sends this case to the failure
                // toast.
                if (uri == null) throw new IOException("insert null");
                try {
                    OutputStream out = resolver.openOutputStream(uri);
                    try { shareImage.compress(Bitmap.CompressFormat.PNG, 100, out); }
                    finally { out.close(); }
                } catch (Throwable err) {
                    // A failed write removes the pending row, so no hidden, empty entry is left.
                    resolver.delete(uri, null, null);
                    // Rethrown so the outer handler logs it and shows the failure toast.
                    throw err;
                }
                android.content.ContentValues done = new android.content.ContentValues();
                done.put("is_pending", Integer.valueOf(0));
                // Setting is_pending back to 0 makes the finished image visible.
                resolver.update(uri, done, null, null);
                DonationDialog.showToast(activity, "Đã lưu ảnh vào Thư viện (" + DonationDialog.SAVE_FOLDER + ").");
                System.out.println("[ungho] luu anh thu vien");
                return;
            }
            File dir = AnhUngHo.imageDir(activity);
            dir.mkdirs();
            // Old files are deleted first, so the folder holds only the newest image.
            File[] old = dir.listFiles();
            if (old != null) {
                for (File f : old) f.delete();
            }
            File file = new File(dir, name);
            FileOutputStream out = new FileOutputStream(file);
            try { shareImage.compress(Bitmap.CompressFormat.PNG, 100, out); }
            finally { out.close(); }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("image/png");
            // The stream is a URI served by AnhUngHo, and the flag grants the receiving app read
            // access to it.
            intent.putExtra("android.intent.extra.STREAM", AnhUngHo.imageUri(activity, name));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Posted to the UI thread, where ShareImageRunnable starts the chooser.
            activity.runOnUiThread(new ShareImageRunnable(this, intent));
            System.out.println("[ungho] chia se anh");
        } catch (Throwable err) {
            System.out.println("[ungho] khong luu duoc anh: " + err.getClass().getName());
            DonationDialog.showToast(activity, "Không lưu được ảnh.");
        }
    }
}
