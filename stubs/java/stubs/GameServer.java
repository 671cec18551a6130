package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * Stand-in for the game server, not a game server: it lets the client connect and run. Listens on
 * 127.0.0.1 with a TCP endpoint (socket://) and a WebSocket endpoint (ws://, RFC 6455, binary
 * messages carrying the same byte stream). Both speak the game framing: 0x55, a kind byte ('A', 'B'
 * or 'C' for a 4, 2 or 1 byte length that counts the whole frame), then the payload (int16 type +
 * body). It logs what the client sends, answers 101 (ping) with 102 and its clock (ms since it
 * started, as the client's tick clock counts), 2381 (file request) with 2382 chunks of the file from
 * its folder and 3286 (channel poll) with 3287; it sends the map parameters (120) on connect and a
 * chat line (189) once the client has loaded (133), logs 116 (an attack on a unit id), and drives
 * three units around the player with 194, 195 and 193 so other units can be seen.
 *
 * Start: java -cp target/test-classes stubs.GameServer [tcpPort] [wsPort] [folder]
 * (defaults 8732, 8733, stubs/gameserver/files; port 0 picks a free port).
 */
public final class GameServer {
    static final int CHUNK = 4096;
    static final int TICK_MS = 1000;

    final File folder;
    final ServerSocket tcp;
    final ServerSocket ws;
    /** Every line logged, for a caller that wants to look. */
    public final List<String> log = new ArrayList<>();
    private final List<Socket> clients = new ArrayList<>();
    private volatile boolean running = true;
    private final long started = System.currentTimeMillis();

    public static void main(String[] args) throws Exception {
        GameServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8732,
                args.length > 1 ? Integer.parseInt(args[1]) : 8733,
                new File(args.length > 2 ? args[2] : "stubs/gameserver/files"));
        System.out.println("[gameserver] socket://127.0.0.1:" + server.tcpPort() + "  ws://127.0.0.1:"
                + server.wsPort() + "/  files from " + server.folder);
    }

    public static GameServer start(int tcpPort, int wsPort, File folder) throws IOException {
        return new GameServer(tcpPort, wsPort, folder);
    }

    private GameServer(int tcpPort, int wsPort, File folder) throws IOException {
        this.folder = folder;
        InetAddress local = InetAddress.getByName("127.0.0.1");
        this.tcp = new ServerSocket(tcpPort, 50, local);
        this.ws = new ServerSocket(wsPort, 50, local);
        accept(this.tcp, false);
        accept(this.ws, true);
    }

    public int tcpPort() {
        return this.tcp.getLocalPort();
    }

    public int wsPort() {
        return this.ws.getLocalPort();
    }

    public void close() throws IOException {
        this.running = false;
        this.tcp.close();
        this.ws.close();
    }

    /** Closes every client connection, as a server going away does; the listeners stay open. */
    public void dropClients() throws IOException {
        synchronized (this.clients) {
            for (Socket s : this.clients) s.close();
            this.clients.clear();
        }
    }

    void log(String line) {
        synchronized (this.log) {
            this.log.add(line);
        }
        System.out.println("[gameserver] " + line);
    }

    private void accept(ServerSocket server, boolean websocket) {
        Thread t = new Thread(() -> {
            while (this.running) {
                try {
                    Socket s = server.accept();
                    synchronized (this.clients) {
                        this.clients.add(s);
                    }
                    Thread session = new Thread(() -> new Session(s, websocket).run(), "gameserver-session");
                    session.setDaemon(true);
                    session.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "gameserver-accept");
        t.setDaemon(true);
        t.start();
    }

    /** One client: reads its frames, answers them and drives the units until it goes away. */
    final class Session {
        final Socket socket;
        final boolean websocket;
        InputStream in;
        OutputStream out;
        int playerId = -1;
        int x = 400, y = 400;
        boolean unitsShown;
        int tick;
        final String who;

        Session(Socket socket, boolean websocket) {
            this.socket = socket;
            this.websocket = websocket;
            this.who = (websocket ? "ws " : "tcp ") + socket.getPort();
        }

        void run() {
            try {
                this.in = this.socket.getInputStream();
                this.out = this.socket.getOutputStream();
                if (this.websocket) {
                    WebSocketStreams streams = new WebSocketStreams(this.in, this.out);
                    this.in = streams.input;
                    this.out = streams.output;
                }
                log(this.who + " connected");
                sendMapParameters();
                Thread driver = new Thread(this::driveUnits, "gameserver-units");
                driver.setDaemon(true);
                driver.start();
                DataInputStream d = new DataInputStream(this.in);
                boolean first = true;
                while (true) {
                    int lead = d.read();
                    if (lead < 0) break;
                    if (first && lead != 0x55) {
                        // The optional 6-byte preamble (URL #hex): 4 + 2 bytes before any frame.
                        byte[] rest = new byte[5];
                        d.readFully(rest);
                        long v = lead;
                        for (byte b : rest) v = (v << 8) | (b & 0xFF);
                        log(this.who + " preamble " + Long.toHexString(v));
                        first = false;
                        continue;
                    }
                    first = false;
                    if (lead != 0x55) throw new IOException("bad lead byte " + lead);
                    int kind = d.readUnsignedByte();
                    int total;
                    int header;
                    if (kind == 'A') { total = d.readInt(); header = 6; }
                    else if (kind == 'B') { total = d.readUnsignedShort(); header = 4; }
                    else if (kind == 'C') { total = d.readUnsignedByte(); header = 3; }
                    else throw new IOException("bad kind byte " + kind);
                    byte[] payload = new byte[total - header];
                    d.readFully(payload);
                    handle(payload);
                }
            } catch (EOFException e) {
                // the client went away
            } catch (IOException e) {
                if (running) log(this.who + " error " + e.getMessage());
            } finally {
                log(this.who + " closed");
                try { this.socket.close(); } catch (IOException ignored) { }
            }
        }

        void handle(byte[] payload) throws IOException {
            DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            int type = p.readShort();
            switch (type) {
                case 101: {
                    int clientId = p.readInt();
                    int now = clock();
                    log(this.who + " recv 101 ping client=" + clientId);
                    send(102, o -> { o.writeInt(now); o.writeInt(clock()); });
                    break;
                }
                case 105: {
                    this.playerId = p.readInt();
                    this.x = p.readShort() << 1;
                    this.y = p.readShort() << 1;
                    int dir = p.readByte();
                    int flags = p.readShort();
                    log(this.who + " recv 105 position player=" + this.playerId + " x=" + this.x + " y=" + this.y
                            + " dir=" + dir + " flags=" + flags);
                    break;
                }
                case 107:
                case 108:
                    log(this.who + " recv " + type + " player=" + p.readInt() + " first=" + p.readInt()
                            + " second=" + p.readInt() + " counter=" + p.readByte());
                    break;
                case 116:
                    log(this.who + " recv 116 player=" + p.readInt() + " unit=" + p.readInt());
                    break;
                case 133:
                    log(this.who + " recv 133 loading finished");
                    send(189, o -> { o.writeUTF("Welcome"); o.writeInt(0xFFFF00); });
                    break;
                case 2381: {
                    String model = p.readUTF();
                    String name = p.readUTF();
                    log(this.who + " recv 2381 file " + name + " model=" + model);
                    sendFile(name);
                    break;
                }
                case 3286: {
                    int unit = p.readInt();
                    log(this.who + " recv 3286 poll unit=" + unit);
                    send(3287, o -> { o.writeInt(unit); o.writeInt(unit & 1); });
                    break;
                }
                default:
                    log(this.who + " recv " + type + " (" + (payload.length - 2) + " body bytes)");
            }
        }

        /**
         * 120, the map parameters MapRenderer.loadParams reads: the minimap palette (32 colours by
         * tile flag), then its layout: style, blink ticks and frames, dot size, two frame colours,
         * size ranges with their scales, right edge, top, bar width and height, bar colours.
         */
        void sendMapParameters() throws IOException {
            int[] layout = {0xFF000000, 10, 2, 4, 0xFFFFFF, 0x202020, 0, 200, 0, 200, 0, 200,
                    1180, 10, 0, 6, 0x40A0E0, 0x40E060, 0xE0C040, 0xE04040};
            send(120, o -> {
                o.writeShort(32);
                for (int i = 0; i < 32; i++) o.writeInt(i * 0x070503);
                o.writeShort(layout.length);
                for (int v : layout) o.writeInt(v);
            });
        }

        /** Sends the file in chunks: name, file id, total size, offset, bytes. */
        void sendFile(String name) throws IOException {
            File f = new File(folder, new File(name).getName());
            if (!f.isFile()) {
                log(this.who + " no file " + name + " in " + folder);
                return;
            }
            byte[] data = Files.readAllBytes(f.toPath());
            int id = name.hashCode() & 0x7FFFFFFF;
            int offset = 0;
            do {
                int n = Math.min(CHUNK, data.length - offset);
                byte[] chunk = new byte[n];
                System.arraycopy(data, offset, chunk, 0, n);
                int at = offset;
                send(2382, o -> {
                    o.writeUTF(name); o.writeInt(id); o.writeInt(data.length); o.writeInt(at);
                    o.writeInt(chunk.length); o.write(chunk);
                });
                offset += n;
            } while (offset < data.length);
            log(this.who + " sent 2382 " + name + " " + data.length + " bytes");
        }

        /**
         * Two units (a player, 9001, and an NPC, 9002) appear with 194 and walk around the player
         * with 195; a third (9003) comes and goes with 193 every ten ticks.
         */
        void driveUnits() {
            try {
                while (!this.socket.isClosed()) {
                    Thread.sleep(TICK_MS);
                    this.tick++;
                    if (!this.unitsShown) {
                        send(194, o -> {
                            o.writeByte(2);
                            o.writeByte(1); o.writeInt(1); o.writeInt(9001);
                            o.writeByte(3); o.writeInt(2); o.writeInt(9002); o.writeShort(1);
                        });
                        this.unitsShown = true;
                    }
                    unitUpdate(9001, 1, 0);
                    unitUpdate(9002, 3, 2);
                    if (this.tick % 10 == 5) {
                        send(193, o -> { o.writeByte(1); o.writeInt(1); o.writeInt(9003); });
                    } else if (this.tick % 10 == 0) {
                        send(193, o -> { o.writeByte(0x80 | 1); o.writeInt(1); o.writeInt(9003); });
                    }
                }
            } catch (Exception e) {
                // the session ended
            }
        }

        /** Position, move, stats and move flags for one unit on a circle of 80 px around the player. */
        void unitUpdate(int unitId, int type, int phase) throws IOException {
            double a = (this.tick + phase) * Math.PI / 6;
            int ux = this.x + (int) (80 * Math.cos(a));
            int uy = this.y + (int) (80 * Math.sin(a));
            send(195, o -> {
                o.writeByte(0x80 | 0x40 | 0x20 | 0x10 | type);
                o.writeInt(unitId);
                if (type == 1) {
                    o.writeShort(0x8000 | 1);   // a player: map 1 with its zone, the player's (0)
                    o.writeInt(0);
                } else {
                    o.writeShort(1);
                }
                o.writeShort(Math.max(0, ux) >> 1);
                o.writeShort(Math.max(0, uy) >> 1);
                o.writeByte(4);
                o.writeInt(-1);
                o.writeByte(8);
                if (type != 1) o.writeInt(0);
                o.writeByte(200 - this.tick % 100);
                o.writeByte(200);
                o.writeShort(0);
            });
        }

        synchronized void send(int type, Body body) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            o.writeShort(type);
            body.write(o);
            byte[] payload = b.toByteArray();
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DataOutputStream frame = new DataOutputStream(raw);
            frame.writeByte(0x55);
            frame.writeByte('A');
            frame.writeInt(payload.length + 6);
            frame.write(payload);
            this.out.write(raw.toByteArray());
            this.out.flush();
        }
    }

    interface Body {
        void write(DataOutputStream o) throws IOException;
    }

    int clock() {
        return (int) (System.currentTimeMillis() - this.started);
    }

    /**
     * Server side of a WebSocket: the opening handshake, then client frames (masked) read as one
     * byte stream, and each flush sent as one unmasked binary frame.
     */
    static final class WebSocketStreams {
        final InputStream input;
        final OutputStream output;

        WebSocketStreams(InputStream raw, OutputStream rawOut) throws IOException {
            String key = null;
            String line = readLine(raw);
            if (!line.startsWith("GET ")) throw new IOException("not a WebSocket request: " + line);
            // The handshake reads only Sec-WebSocket-Key. It never checks the Upgrade, Connection
            // or Sec-WebSocket-Version headers that RFC 6455 requires in a client's opening
            // request, and it never answers 426 to an unsupported version as an RFC 6455 server
            // does.
            while (!(line = readLine(raw)).isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Key")) {
                    key = line.substring(colon + 1).trim();
                }
            }
            if (key == null) throw new IOException("no Sec-WebSocket-Key");
            String accept;
            try {
                accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
            } catch (java.security.NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            rawOut.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            rawOut.flush();
            DataInputStream d = new DataInputStream(raw);
            this.output = new OutputStream() {
                final ByteArrayOutputStream pending = new ByteArrayOutputStream();
                @Override public void write(int b) { pending.write(b); }
                @Override public void write(byte[] b, int off, int len) { pending.write(b, off, len); }
                @Override public synchronized void flush() throws IOException {
                    writeFrame(rawOut, 0x2, pending.toByteArray());
                    pending.reset();
                }
            };
            this.input = new InputStream() {
                byte[] chunk = new byte[0];
                int pos;
                @Override public int read() throws IOException {
                    while (pos >= chunk.length) {
                        if (!nextFrame()) return -1;
                    }
                    return chunk[pos++] & 0xFF;
                }
                @Override public int read(byte[] b, int off, int len) throws IOException {
                    while (pos >= chunk.length) {
                        if (!nextFrame()) return -1;
                    }
                    int n = Math.min(len, chunk.length - pos);
                    System.arraycopy(chunk, pos, b, off, n);
                    pos += n;
                    return n;
                }
                boolean nextFrame() throws IOException {
                    int b0 = d.read();
                    if (b0 < 0) return false;
                    int b1 = d.readUnsignedByte();
                    long len = b1 & 0x7F;
                    if (len == 126) len = d.readUnsignedShort();
                    else if (len == 127) len = d.readLong();
                    byte[] mask = new byte[4];
                    // The mask is read only when the mask bit is set, so this stub also accepts
                    // unmasked client frames. RFC 6455 requires every client frame to be masked
                    // and has the server close the connection on an unmasked one.
                    if ((b1 & 0x80) != 0) d.readFully(mask);
                    byte[] data = new byte[(int) len];
                    d.readFully(data);
                    for (int i = 0; i < data.length; i++) data[i] ^= mask[i & 3];
                    // The FIN and RSV bits are ignored, and continuation frames (opcode 0) are
                    // read like new data frames, so a fragmented message simply flows into the
                    // byte stream in order. Text frames (opcode 1) are taken as raw bytes with no
                    // UTF-8 check, whereas RFC 6455 fails the connection on nonzero RSV bits
                    // without an extension and on invalid UTF-8 in a text message.
                    int op = b0 & 0x0F;
                    if (op == 0x8) {
                        writeFrame(rawOut, 0x8, data.length >= 2 ? new byte[] {data[0], data[1]} : new byte[0]);
                        return false;
                    }
                    if (op == 0x9) writeFrame(rawOut, 0xA, data);
                    if (op <= 0x2) { chunk = data; pos = 0; }
                    return true;
                }
            };
        }

        static synchronized void writeFrame(OutputStream out, int opcode, byte[] data) throws IOException {
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            f.write(0x80 | opcode);
            if (data.length < 126) {
                f.write(data.length);
            } else if (data.length <= 0xFFFF) {
                f.write(126); f.write(data.length >> 8); f.write(data.length);
            } else {
                f.write(127); new DataOutputStream(f).writeLong(data.length);
            }
            f.write(data);
            out.write(f.toByteArray());
            out.flush();
        }

        static String readLine(InputStream in) throws IOException {
            StringBuilder s = new StringBuilder();
            int c;
            while ((c = in.read()) != '\n') {
                if (c < 0) throw new EOFException();
                if (c != '\r') s.append((char) c);
            }
            return s.toString();
        }
    }
}
