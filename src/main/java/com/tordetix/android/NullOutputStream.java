/*
 * An OutputStream whose two write methods are both empty, so every byte written to it is dropped
 * without error or effect.
 */
package com.tordetix.android;

import java.io.OutputStream;

// Discards everything written to it; used to silence System.out.
class NullOutputStream extends OutputStream {
    final PipActivity activity;
    NullOutputStream(final PipActivity pipActivity) {
        this.activity = pipActivity;
    }
    public void write(final int b) {
    }
    /**
     * Overriding the array form too skips the default byte-by-byte loop through write(int).
     */
    public void write(final byte[] buffer, final int offset, final int length) {
    }
}
