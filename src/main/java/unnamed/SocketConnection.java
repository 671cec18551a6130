package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Thin wrapper over one Socket. The no-arg constructor leaves socket null until a subclass assigns
 * the protected field.
 */
public class SocketConnection implements Connection {
    protected Socket socket;
    @Override
    public void close() throws IOException {
        this.socket.close();
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return this.socket.getOutputStream();
    }

    @Override
    public void setSocketOption(byte b, int i2) throws IllegalArgumentException, IOException {
        boolean z = true;
        // A closed socket fails with IOException before any argument is checked.
        if (this.socket.isClosed()) {
            throw new IOException();
        }
        switch (b) {
            case 0:
                Socket socket = this.socket;
                if (i2 == 0) {
                    z = false;
                }
                socket.setTcpNoDelay(z);
                break;
            case 1:
                if (i2 < 0) {
                    throw new IllegalArgumentException();
                }
                Socket socket2 = this.socket;
                if (i2 == 0) {
                    z = false;
                }
                socket2.setSoLinger(z, i2);
                break;
            case 2:
                Socket socket3 = this.socket;
                if (i2 == 0) {
                    z = false;
                }
                socket3.setKeepAlive(z);
                break;
            case 3:
                if (i2 <= 0) {
                    throw new IllegalArgumentException();
                }
                this.socket.setReceiveBufferSize(i2);
                break;
            case 4:
                if (i2 <= 0) {
                    throw new IllegalArgumentException();
                }
                this.socket.setSendBufferSize(i2);
                break;
            default:
                throw new IllegalArgumentException();
        }
    }

    public SocketConnection(Socket socket) {
        this.socket = socket;
    }
    /**
     * Resolves the host name and connects at once. Lookup and connect failures both surface as
     * IOException.
     */
    public SocketConnection(String str, int port) throws IOException {
        this.socket = new Socket(InetAddress.getByName(str), port);
    }

    public SocketConnection() {
    }

    /**
     * Returns the local address as text. A missing or closed socket throws IOException.
     */
    @Override
    public String getLocalAddress() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        return this.socket.getLocalAddress().toString();
    }

    /**
     * Returns the remote address as text, under the same null/closed rule.
     */
    @Override
    public String getAddress() throws IOException {
        if (this.socket == null || this.socket.isClosed()) {
            throw new IOException();
        }
        return this.socket.getInetAddress().toString();
    }

    /**
     * Returns the remote port, not a value read from the stream.
     */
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
    public int getSocketOption(byte b) throws IllegalArgumentException, IOException {
        if (this.socket != null && this.socket.isClosed()) {
            throw new IOException();
        }
        int i = 0;
        switch (b) {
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
