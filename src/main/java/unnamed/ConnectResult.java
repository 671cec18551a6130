/*
 * Plain holder whose package-private fields keep a connection's socket, its two streams and an
 * elapsed time, filled in by whoever creates it.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * One WebSocket connection that finished its opening handshake.
 */
class ConnectResult {
    Socket socket;
    InputStream in;
    OutputStream out;
    long elapsedMillis;
}
