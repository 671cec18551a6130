/*
 * Exposes an in-memory byte array to Android media playback as a MediaDataSource.
 */
package unnamed;

import android.media.MediaDataSource;

/**
 * MediaDataSource đọc từ một mảng byte trong bộ nhớ.
 */
final class ByteArrayMediaDataSource extends MediaDataSource {
    private final byte[] data;

    ByteArrayMediaDataSource(byte[] data) {
        this.data = data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) {
        if (position >= data.length) return -1;
        // Clamps the copy to the bytes left. For example, with 10 bytes, position 8 and size 4,
        // count is 2; a position at or past the end returns -1 first.
        int count = (int) Math.min(size, data.length - position);
        System.arraycopy(data, (int) position, buffer, offset, count);
        return count;
    }

    @Override
    public long getSize() {
        return data.length;
    }

    @Override
    public void close() {
    }
}
