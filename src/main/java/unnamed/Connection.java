/*
 * Socket-style connection contract: options are set and read by a byte code, and either call may
 * reject an option or value with IllegalArgumentException. It also exposes the local address, the
 * remote address and the port.
 */
package unnamed;

import java.io.IOException;

/**
 * A TCP connection with its socket options (codes 0..4: no delay, linger, keep-alive, receive and
 * send buffer sizes) and its addresses.
 */
public interface Connection extends CombinedSource {
    void setSocketOption(byte option, int value) throws IllegalArgumentException, IOException;

    int getSocketOption(byte option) throws IllegalArgumentException, IOException;

    String getLocalAddress() throws IOException;

    String getAddress() throws IOException;

    int getPort() throws IOException;
}
