/*
 * Wraps a java.net.Socket as a Connection, exposing its streams, its addresses and a few socket
 * options chosen by numeric code. The socket is supplied by the caller or opened from a host name
 * and port. The no-argument constructor leaves the protected field null until a subclass or
 * package code sets it. setSocketOption and getSocketOption share the same codes: 0 no-delay, 1
 * linger, 2 keep-alive, 3 receive buffer size, 4 send buffer size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketConnection implements Connection {
    protected Socket socket;
    @Override
    public void close() throws IOException {
        // Closing the socket also closes any streams obtained from it.
        this.socket.close();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public void setSocketOption(byte option, int value) throws IllegalArgumentException, IOException {
        // For each on/off option, value 0 means off and any other value means on.
        boolean on = true;
        if (this.socket.isClosed()) {
            throw new IOException();
        }
        switch (option) {
            case 0:
                if (value == 0) {
                    on = false;
                }
                this.socket.setTcpNoDelay(on);
                break;
            case 1:
                // Linger accepts 0, which turns lingering off, or a positive timeout in seconds;
                // negative values are rejected.
                if (value < 0) {
                    throw new IllegalArgumentException();
                }
                if (value == 0) {
                    on = false;
                }
                this.socket.setSoLinger(on, value);
                break;
            case 2:
                if (value == 0) {
                    on = false;
                }
                this.socket.setKeepAlive(on);
                break;
            case 3:
                // Buffer sizes must be positive; zero and negative values are rejected before
                // reaching the socket.
                if (value <= 0) {
                    throw new IllegalArgumentException();
                }
                this.socket.setReceiveBufferSize(value);
                break;
            case 4:
                if (value <= 0) {
                    throw new IllegalArgumentException();
                }
                this.socket.setSendBufferSize(value);
                break;
            // Any code outside 0 to 4 is rejected.
            default:
                throw new IllegalArgumentException();
        }
    }

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }
    /**
     * Resolves the host name, then connects; a failure at either step surfaces as an IOException.
     */
    public SocketConnection(String host, int port) throws IOException {
        this.socket = new Socket(InetAddress.getByName(host), port);
    }

    public SocketConnection() {
    }

    @Override
    public String getLocalAddress() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        // Returns InetAddress.toString(), which has the form host name, slash, literal address,
        // with the host part empty when unknown.
        return this.socket.getLocalAddress().toString();
    }

    @Override
    public String getAddress() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        return this.socket.getInetAddress().toString();
    }

    @Override
    public int getPort() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        return this.socket.getPort();
    }

    @Override
    public DataOutputStream openDataOutput() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    @Override
    public InputStream openStream() throws IOException {
        return this.socket.getInputStream();
    }

    @Override
    public DataInputStream openDataStream() throws IOException {
        return new DataInputStream(openStream());
    }

    /**
     * Port on this side of the connection, unlike getPort, which reports the remote port.
     */
    public int getLocalPort() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        return this.socket.getLocalPort();
    }

    /**
     * Mirrors setSocketOption's codes. On/off options come back as 0 or 1, and disabled linger (-1)
     * comes back as 0, so each result is a value setSocketOption would accept.
     */
    @Override
    public int getSocketOption(byte option) throws IllegalArgumentException, IOException {
        if (this.socket != null && this.socket.isClosed()) {
            throw new IOException();
        }
        int i = 0;
        switch (option) {
            case 0:
                if (this.socket.getTcpNoDelay()) {
                    return 1;
                }
                return 0;
            case 1:
                int linger = this.socket.getSoLinger();
                if (linger == -1) {
                    return 0;
                }
                return linger;
            case 2:
                if (this.socket.getKeepAlive()) {
                    i = 1;
                }
                return i;
            case 3:
                return this.socket.getReceiveBufferSize();
            case 4:
                return this.socket.getSendBufferSize();
            default:
                throw new IllegalArgumentException();
        }
    }
}
