/*
 * Adapts a RandomAccessFile to the OutputStream interface so stream-writing code can write at
 * whatever position the file is at. Every call goes straight to the file with no buffering, and
 * the file's position moves forward with each write.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * Writes through to a RandomAccessFile from its current position; close closes the file.
 */
class RandomAccessOutputStream extends OutputStream {
    private final RandomAccessFile file;

    RandomAccessOutputStream(RandomAccessFile file) {
        this.file = file;
    }

    @Override
    public void write(int b) throws IOException {
        this.file.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        this.file.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        this.file.close();
    }
}
