/*
 * Checks the read-only provider that serves saved donation images. A seven-byte file and an empty
 * file are written to the image folder, and the Uri for the saved name is built. The test then
 * requires the display name and size from a query, reads the first byte back through a stream, and
 * expects every writing mode to be refused with SecurityException. The other file sits in the same
 * folder, yet it yields an empty cursor and FileNotFoundException, so serving depends on the name
 * and not on whether the file exists.
 */
package com.tordetix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The read-only provider behind the shared donation image. */
@RunWith(RobolectricTestRunner.class)
public class AnhUngHoTest {

    @Test
    public void servesTheSavedImageReadOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = AnhUngHo.imageDir(ctx);
        dir.mkdirs();
        // The first four bytes are the PNG signature's start, and the file is seven bytes long.
        byte[] png = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
        try (FileOutputStream out = new FileOutputStream(new File(dir, "ung-ho-100000.png"))) {
            out.write(png);
        }
        // An existing file, so a refusal for it cannot come from a missing file.
        new File(dir, "khac.png").createNewFile();
        ContentResolver resolver = ctx.getContentResolver();
        Uri uri = AnhUngHo.imageUri(ctx, "ung-ho-100000.png");
        // The Uri is the provider's authority with the file name as the only path segment.
        assertEquals("content://com.minhchaugame.game.anh-ung-ho/ung-ho-100000.png", uri.toString());

        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("ung-ho-100000.png", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            // The size column must be the file's byte count, 7.
            assertEquals(png.length, c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        try (InputStream in = resolver.openInputStream(uri)) {
            // read() returns an unsigned value, so the first byte 0x89 comes back as 137 and not
            // negative.
            assertEquals(0x89, in.read());
        }

        // `w`, `rw` and `wt` all ask for writing; each must be refused.
        for (String mode : new String[] { "w", "rw", "wt" }) {
            try {
                resolver.openFileDescriptor(uri, mode);
                fail("mode " + mode);
            } catch (SecurityException expected) {
            }
        }
        Uri other = AnhUngHo.imageUri(ctx, "khac.png");
        try (Cursor c = resolver.query(other, null, null, null, null)) {
            // The cursor exists but has no rows for a name the provider does not serve.
            assertFalse(c.moveToFirst());
        }
        try {
            resolver.openFileDescriptor(other, "r");
            fail("another name");
        } catch (FileNotFoundException expected) {
        }
    }
}
