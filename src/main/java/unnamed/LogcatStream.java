package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * OutputStream that buffers bytes and writes lines to Android logcat.
 */
public class LogcatStream extends OutputStream {


    /** Log priority VERBOSE. */
    public static final int PRIORITY_VERBOSE = 2;
    /** Accumulates bytes until a newline is encountered. */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /** Logcat tag for log entries. */
    private String tag;

    /**
     * @param tag logcat tag to associate with output lines
     */
    public LogcatStream(String tag) {
        this.tag = tag;
    }

    /** Appends a byte and flushes the buffer to logcat on newline. */
    @Override
    public void write(int value) throws IOException {
        // Only byte 10 ends a line, so a preceding 13 stays in the text. The whole line is decoded
        // at once with the default charset, so multibyte characters stay whole.
        if (value == 10) {
            String line = new String(buffer.toByteArray());
            Log.v(tag, line);
            buffer = new ByteArrayOutputStream();
            return;
        }
        buffer.write(value);
    }

}
