package unnamed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLSocketFactory;

/**
 * The game link over a WebSocket (RFC 6455): the same byte stream as a socket:// link, carried in
 * binary messages. Every address of the host is tried at once (one ConnectTask each); the first
 * to finish its handshake wins and the others are closed. Bytes written go out as one masked
 * binary frame per flush; received payloads are queued for QueueInputStream.
 */
public class WsBridgeClient implements CombinedSource {
    /**
     * Sent as the User-Agent header when set before connecting; null leaves the header out.
     */
    public static String userAgent;

    /** Connect and handshake timeout. */
    static final int TIMEOUT = PacketLink.TIMEOUT;
    /**
     * Fixed value that RFC 6455 appends to the client key before hashing it for
     * Sec-WebSocket-Accept.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Bounded at 256 chunks. When the queue is full, the reader thread blocks in put and stops
     * reading the socket until the consumer catches up.
     */
    final ArrayBlockingQueue incoming = new ArrayBlockingQueue(256);
    byte[] buffer;
    int bufferPos;
    /**
     * Volatile because the reader thread and close set it while other threads read it.
     */
    volatile boolean closed;

    private final boolean secure;
    private final String hostName;
    private final int port;
    private final String path;
    private final AtomicBoolean claimed = new AtomicBoolean();
    private ConnectResult link;
    private QueueInputStream input;
    private OutputStream output;
    /**
     * Guarded by sendFrame's lock. Once a close frame has gone out, no data frame may follow.
     */
    private boolean closeSent;

    public WsBridgeClient(String url) throws IOException {
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            throw new IOException("bad address " + url);
        }
        // Any scheme other than wss, including ws, gives a plain socket.
        this.secure = "wss".equalsIgnoreCase(uri.getScheme());
        this.hostName = uri.getHost();
        if (this.hostName == null) {
            throw new IOException("no host in " + url);
        }
        this.port = uri.getPort() != -1 ? uri.getPort() : (this.secure ? 443 : 80);
        String p = uri.getRawPath();
        if (p == null || p.length() == 0) {
            p = "/";
        }
        this.path = uri.getRawQuery() == null ? p : p + "?" + uri.getRawQuery();

        // Resolution runs on the calling thread and may throw before any attempt starts.
        InetAddress[] addresses = InetAddress.getAllByName(this.hostName);
        ArrayBlockingQueue results = new ArrayBlockingQueue(addresses.length);
        for (int i = 0; i < addresses.length; i++) {
            new Thread(new ConnectTask(this, addresses[i].getHostAddress(), results)).start();
        }
        IOException failure = null;
        // The deadline allows two TIMEOUT periods, roughly one connect timeout plus one handshake
        // read. All attempts run in parallel, so one deadline covers them all.
        long deadline = System.currentTimeMillis() + 2L * TIMEOUT;
        // Takes at most one result per address and stops at the first ConnectResult. Failures are
        // kept so that the last one can be reported.
        for (int i = 0; i < addresses.length && this.link == null; i++) {
            Object result;
            try {
                // Waits at least 1 ms, so a passed deadline never gives a zero or negative wait.
                result = results.poll(Math.max(1L, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                result = null;
            }
            // A timeout or an interruption ends the wait with no winner.
            if (result == null) {
                break;
            }
            if (result instanceof ConnectResult) {
                this.link = (ConnectResult) result;
            } else {
                failure = (IOException) result;
            }
        }
        if (this.link == null) {
            // No attempt may win from now on; a late one closes itself.
            if (this.claim()) {
                throw failure != null ? failure : new IOException("[wsbridge] het gio noi " + url);
            }
            // claim failed, so an attempt has already won. Its result is expected in results and
            // gets one more TIMEOUT to arrive.
            try {
                this.link = (ConnectResult) results.poll(TIMEOUT, TimeUnit.MILLISECONDS);
            } catch (Exception e) {
            }
            if (this.link == null) {
                throw new IOException("[wsbridge] het gio noi " + url);
            }
        }
        // The streams are created only after a link exists, so openStream and openOutputStream
        // never return null once the constructor has returned.
        this.input = new QueueInputStream(this);
        this.output = new FrameOutputStream();
        // Started last, after link and input are set, because readFrames uses link.
        new Thread(new FrameReader(this)).start();
    }

    /**
     * True for exactly one caller: the first connection attempt to finish.
     */
    boolean claim() {
        return this.claimed.compareAndSet(false, true);
    }

    /**
     * Closes the socket of an attempt or link; a close error is ignored because the socket is
     * being discarded.
     */
    static void closeAttempt(ConnectResult result) {
        try {
            result.socket.close();
        } catch (IOException e) {
        }
    }

    /**
     * Connects to one address and runs the opening handshake.
     */
    ConnectResult connect(String address) throws IOException {
        // On any IOException the socket is closed before the exception is rethrown, so a failed
        // attempt leaves no socket open.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(address, this.port), TIMEOUT);
            if (this.secure) {
                // TLS is layered over the already connected socket, so the connect timeout still
                // applies. With autoClose true, closing the TLS socket also closes the TCP one.
                socket = ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, this.hostName, this.port, true);
            }
            // Each handshake read may block for at most TIMEOUT.
            socket.setSoTimeout(TIMEOUT);
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            // The key is 16 random bytes, base64 encoded, which the server must return in hashed
            // form.
            byte[] nonce = new byte[16];
            random.nextBytes(nonce);
            String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
            // The Host header carries the port only when it differs from the scheme default, for
            // example Host: h:8080.
            boolean defaultPort = this.port == (this.secure ? 443 : 80);
            StringBuilder request = new StringBuilder();
            request.append("GET ").append(this.path).append(" HTTP/1.1\r\n");
            request.append("Host: ").append(this.hostName).append(defaultPort ? "" : ":" + this.port).append("\r\n");
            request.append("Upgrade: websocket\r\nConnection: Upgrade\r\n");
            request.append("Sec-WebSocket-Key: ").append(key).append("\r\n");
            request.append("Sec-WebSocket-Version: 13\r\n");
            if (userAgent != null) {
                request.append("User-Agent: ").append(userAgent).append("\r\n");
            }
            request.append("\r\n");
            // ISO-8859-1 maps each char of the ASCII headers to exactly one byte.
            out.write(request.toString().getBytes("ISO-8859-1"));
            out.flush();

            // Only a 101 status is accepted; a redirect or any other status fails this attempt.
            String status = readLine(in);
            if (!status.startsWith("HTTP/1.1 101")) {
                throw new IOException("[wsbridge] khong nang cap: " + status);
            }
            String accept = null;
            // Reads headers up to the blank line that ends the response, which leaves the stream
            // at the first frame byte.
            for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
                int colon = line.indexOf(':');
                // Header names are compared without regard to case. A repeated header keeps its
                // last value.
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                    accept = line.substring(colon + 1).trim();
                }
            }
            // A missing header leaves accept null and fails the comparison, just as a wrong hash
            // does.
            if (!acceptFor(key).equals(accept)) {
                throw new IOException("[wsbridge] sai Sec-WebSocket-Accept");
            }
            // After the handshake, reads block without limit, since the link may be idle between
            // frames.
            socket.setSoTimeout(0);
            ConnectResult result = new ConnectResult();
            result.socket = socket;
            result.in = in;
            result.out = out;
            return result;
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            throw e;
        }
    }

    /**
     * Returns the base64 of the SHA-1 of the key followed by the fixed GUID. connect compares this
     * with the server's Sec-WebSocket-Accept.
     */
    static String acceptFor(String key) throws IOException {
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            return Base64.encodeToString(sha1.digest((key + ACCEPT_GUID).getBytes("ISO-8859-1")), Base64.NO_WRAP);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e.toString());
        }
    }

    /**
     * Reads one byte at a time so that nothing past the line is consumed, because the same stream
     * later carries frames.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // CR is dropped and LF ends the line, so both CRLF and bare LF endings work. End of stream
        // before an LF fails the handshake.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("[wsbridge] het du lieu trong bat tay");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    /**
     * The reader thread: queues the payload of every data frame, answers pings and a close. At the
     * end of the stream, closed is set and an empty chunk wakes the reader of the queue.
     */
    void readFrames() {
        try {
            DataInputStream in = new DataInputStream(this.link.in);
            while (true) {
                // b0 holds the FIN bit and the opcode; b1 holds the mask bit and a 7-bit length.
                // End of stream before a header ends the loop normally.
                int b0 = in.read();
                int b1 = in.read();
                if (b0 < 0 || b1 < 0) {
                    break;
                }
                // Length codes: 0 to 125 are the length itself, 126 means a 16-bit length follows,
                // and 127 means a 64-bit one. For example, b1 = 0x7E followed by 0x01 0x2C gives
                // 300.
                long length = b1 & 0x7F;
                if (length == 126) {
                    length = (in.read() << 8) | in.read();
                } else if (length == 127) {
                    length = in.readLong();
                }
                // Lengths that would not fit an int-sized array are refused before anything is
                // allocated.
                if (length < 0 || length > Integer.MAX_VALUE) {
                    throw new IOException("[wsbridge] khung qua lon");
                }
                byte[] mask = null;
                // A masked incoming frame is unmasked here with its 4-byte key.
                if ((b1 & 0x80) != 0) {
                    mask = new byte[4];
                    in.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                in.readFully(payload);
                if (mask != null) {
                    for (int i = 0; i < payload.length; i++) {
                        // Byte i is XORed with key byte i mod 4.
                        payload[i] ^= mask[i & 3];
                    }
                }
                // Continuation frames (opcode 0) are queued like text and binary ones, so a
                // fragmented message still arrives in order as one byte stream.
                int opcode = b0 & 0x0F;
                if (opcode == 0x8) {
                    // A close is answered with at most its two-byte status code, and then reading
                    // stops.
                    this.sendFrame(0x8, payload, 0, Math.min(2, payload.length));
                    break;
                } else if (opcode == 0x9) {
                    // A ping is answered with a pong carrying the same payload.
                    this.sendFrame(0xA, payload, 0, payload.length);
                } else if (opcode <= 0x2 && payload.length > 0) {
                    // Empty payloads are skipped, because an empty chunk marks end of stream.
                    // Other opcodes, such as pong, are ignored.
                    this.incoming.put(payload);
                }
            }
        } catch (Exception e) {
            // Errors after close was called are expected and are not printed.
            if (!this.closed) {
                System.out.println("[wsbridge] doc loi: " + e);
            }
        } finally {
            // Runs on every exit path: it marks the link closed, closes the socket and wakes the
            // consumer.
            this.closed = true;
            closeAttempt(this.link);
            // offer is used instead of put so that a full queue cannot block the finishing thread;
            // in that case the marker is dropped.
            this.incoming.offer(new byte[0]);
        }
    }

    /**
     * Builds one complete frame in memory and writes it under the object lock, so frames from the
     * writer thread and the reader thread never interleave.
     */
    private synchronized void sendFrame(int opcode, byte[] data, int offset, int length) throws IOException {
        if (this.closeSent) {
            // A second close is ignored quietly, while data after a close throws.
            if (opcode == 0x8) {
                return;
            }
            throw new IOException("[wsbridge] da dong");
        }
        if (opcode == 0x8) {
            this.closeSent = true;
        }
        // 14 bytes covers the largest header: 2 fixed bytes, 8 for the extended length and 4 for
        // the mask.
        ByteArrayOutputStream frame = new ByteArrayOutputStream(length + 14);
        // FIN is set, so every message goes out as a single frame.
        frame.write(0x80 | opcode);
        if (length < 126) {
            // The 0x80 bit marks the payload as masked, which RFC 6455 requires of client frames.
            frame.write(0x80 | length);
        } else if (length <= 0xFFFF) {
            // For example, 300 bytes are sent as 0xFE, then 0x01 0x2C.
            frame.write(0x80 | 126);
            frame.write(length >> 8);
            frame.write(length);
        } else {
            // Above 65535, the length is sent as an 8-byte big-endian value.
            frame.write(0x80 | 127);
            new DataOutputStream(frame).writeLong(length);
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask, 0, 4);
        // write(int) keeps only the low 8 bits, so the sign-extended XOR result still gives the
        // right byte.
        for (int i = 0; i < length; i++) {
            frame.write(data[offset + i] ^ mask[i & 3]);
        }
        this.link.out.write(frame.toByteArray());
        this.link.out.flush();
    }

    @Override
    public InputStream openStream() throws IOException {
        return this.input;
    }

    @Override
    public DataInputStream openDataStream() throws IOException {
        // Each call wraps the same shared input, so all the wrappers read from one byte sequence.
        return new DataInputStream(openStream());
    }

    @Override
    public OutputStream openOutputStream() throws IOException {
        return this.output;
    }

    @Override
    public DataOutputStream openDataOutput() throws IOException {
        return new DataOutputStream(openOutputStream());
    }

    /**
     * Sends a Close frame (1000, normal closure) and closes the socket.
     */
    @Override
    public void close() throws IOException {
        try {
            // A failed send is ignored so that the socket is still closed.
            this.sendFrame(0x8, new byte[] {0x03, (byte) 0xE8}, 0, 2);
        } catch (IOException e) {
        } finally {
            // closed is set before the socket closes, so the exception this causes in the reader
            // thread is not printed.
            this.closed = true;
            this.link.socket.close();
        }
    }

    /**
     * Collects written bytes and sends them as one binary message on flush.
     */
    private class FrameOutputStream extends OutputStream {
        /**
         * Holds the bytes written since the last flush; guarded by this stream's lock.
         */
        private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

        @Override
        public synchronized void write(int b) {
            this.pending.write(b);
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) {
            this.pending.write(b, off, len);
        }

        @Override
        public synchronized void flush() throws IOException {
            // An empty buffer sends nothing, so repeated flushes create no empty frames.
            if (this.pending.size() > 0) {
                byte[] data = this.pending.toByteArray();
                this.pending.reset();
                WsBridgeClient.this.sendFrame(0x2, data, 0, data.length);
            }
        }

        @Override
        public void close() throws IOException {
            // Closing only flushes; the link stays open until WsBridgeClient.close.
            this.flush();
        }
    }
}
