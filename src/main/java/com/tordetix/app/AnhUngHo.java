/*
 * Read-only content provider that serves PNG files from the ung-ho folder in the app cache.
 * SaveImageTask writes the image into that folder and shares the URI that imageUri builds.
 * openFile and query both resolve a URI through findFile, which accepts only names of the form
 * ung-ho-<1 to 9 digits>.png that exist as regular files. Insert throws, while delete and update
 * change nothing and report 0 rows.
 */
package com.tordetix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Cap file anh QR ung ho (chi doc). Anh nam trong cache rieng cua app, URI
 * dang {@code content://<package>.anh-ung-ho/ung-ho-<so>.png}.
 */
public class AnhUngHo extends ContentProvider {

    static File imageDir(Context context) {
        return new File(context.getCacheDir(), "ung-ho");
    }

    static Uri imageUri(Context context, String name) {
        return Uri.parse("content://" + context.getPackageName() + ".anh-ung-ho/" + name);
    }

    @Override public boolean onCreate() { return true; }

    @Override public String getType(Uri uri) { return "image/png"; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "w" or "rw", is refused with a
        // SecurityException.
        if (!"r".equals(mode)) throw new SecurityException("chi doc");
        File f = findFile(uri);
        if (f == null) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = findFile(uri);
        android.database.MatrixCursor cursor = new android.database.MatrixCursor(
                new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
        // An unknown or rejected URI gives an empty cursor that still has both columns, not null.
        if (f != null) cursor.addRow(new Object[] { f.getName(), Long.valueOf(f.length()) });
        return cursor;
    }

    private File findFile(Uri uri) {
        String name = uri.getLastPathSegment();
        // The pattern allows no path separators, so the resolved file always sits directly inside
        // imageDir. A null context also yields null.
        if (name == null || !name.matches("ung-ho-[0-9]{1,9}\\.png") || getContext() == null) return null;
        File f = new File(imageDir(getContext()), name);
        return f.isFile() ? f : null;
    }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
}
