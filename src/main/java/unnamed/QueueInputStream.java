/*
 * Adapts a client's blocking queue of byte chunks into an InputStream. It keeps no state of its
 * own: the current chunk, its read position, the queue and the closed flag all live on the client,
 * so the client and this stream must agree on them. Reads block until a chunk arrives or the
 * client is closed.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * Serves bytes from the client's queue of chunks. bufferPos is the read position within the
 * current chunk.
 */
class QueueInputStream extends InputStream {
    final WsBridgeClient source;

    QueueInputStream(final WsBridgeClient client) {
        super();
        this.source = client;
    }

    @Override
    public int available() {
        // Counts the unread bytes of the current chunk plus every queued chunk. With 2 bytes left
        // in the buffer and chunks of 5 and 3 queued, it reports 10.
        int total;
        if (this.source.buffer == null) {
            total = 0;
        } else {
            total = this.source.buffer.length - this.source.bufferPos;
        }

        for (byte[] chunk : (ArrayBlockingQueue<byte[]>) this.source.incoming) {
            total += chunk.length;
        }

        return total;
    }

    @Override
    public int read() throws IOException {
        int value;
        byte[] oneByte = new byte[1];
        int actualRead = read(oneByte, 0, 1);
        if (actualRead != -1) {
            // Masks the signed byte to 0..255, so a data byte of -1 returns 255 and cannot be
            // confused with end of stream.
            value = oneByte[0] & 0xff;
        } else {
            value = -1;
        }

        return value;
    }

    @Override
    public int read(byte[] dest, int offset, int len) throws IOException {
        do {
            if (this.source.buffer != null && this.source.bufferPos < this.source.buffer.length) {
                int available = this.source.buffer.length - this.source.bufferPos;
                // Copies from one chunk only and returns. With 3 bytes left and len 5, it copies 3
                // and returns 3.
                int copyLen = Math.min(len, available);
                System.arraycopy(this.source.buffer, this.source.bufferPos, dest, offset, copyLen);
                this.source.bufferPos = this.source.bufferPos + copyLen;
                return copyLen;
            }

            // End of stream is reported only once the client is closed and no chunks remain
            // queued.
            if (this.source.closed && this.source.incoming.isEmpty()) {
                return -1;
            }

            try {
                // Blocks until a chunk arrives; an interruption is turned into an IOException.
                this.source.buffer = (byte[]) this.source.incoming.take();
            } catch (InterruptedException e) {
                throw new IOException("bi ngat khi cho du lieu");
            }

            this.source.bufferPos = 0;
        } while (this.source.buffer.length != 0 || !this.source.closed);

        return -1;
    }
}
