package unnamed;

import java.io.IOException;

/**
 * A TCP connection with its socket options (codes 0..4: no delay, linger, keep-alive, receive and
 * send buffer sizes) and its addresses.
 */
public interface Connection extends CombinedSource {
    void writeFrame(byte option, int value) throws IllegalArgumentException, IOException;

    int readFrameLength(byte option) throws IllegalArgumentException, IOException;

    String readLine() throws IOException;

    String readString() throws IOException;

    int readInt() throws IOException;
}
