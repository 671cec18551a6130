/*
 * Starts a local game server on a temporary folder before each test and closes it after, then
 * opens links through Connections by URL scheme and checks which transport class comes back and
 * that it carries data. The socket and ws tests share pingRoundTrip, which writes a framed ping to
 * the link's data output and reads the answer with frame, skipping other packet types the server
 * pushes first. Two tests run their own peers: a raw ServerSocket that plays the WebSocket
 * handshake by hand, and a JDK HttpServer that either refuses to upgrade or echoes requests for
 * the HTTP checks.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** The Connector's transports: socket://, the ws:// bridge and HTTP, each against a local peer. */
@RunWith(RobolectricTestRunner.class)
public class ConnectorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    GameServer server;

    @Before public void start() throws IOException {
        server = GameServer.start(0, 0, tmp.getRoot());
    }

    @After public void stop() throws IOException {
        server.close();
    }

    /** Reads frames until one of the type, skipping the others (map parameters, units); returns its body. */
    static DataInputStream frame(DataInputStream in, int type) throws IOException {
        while (true) {
            assertEquals(0x55, in.readUnsignedByte());
            assertEquals('A', in.readUnsignedByte());
            // The length field counts the six header bytes (marker, 'A' and the int itself), so
            // the payload is what remains; a length of 12 leaves a 6-byte payload, a 2-byte type
            // then one int.
            byte[] payload = new byte[in.readInt() - 6];
            in.readFully(payload);
            DataInputStream body = new DataInputStream(new java.io.ByteArrayInputStream(payload));
            // A frame of another type has already been read whole, so the loop starts on the next
            // frame's marker; a stream that ends first throws EOFException from the reads.
            if (body.readShort() == type) return body;
        }
    }

    /** A 101 ping in the game framing, answered by a 102 frame with the server's two clock readings. */
    static void pingRoundTrip(CombinedSource link) throws IOException {
        DataOutputStream out = link.openDataOutput();
        out.write(new byte[] {0x55, 0x41, 0, 0, 0, 12, 0, 101, 0, 0, 0, 7});
        out.flush();
        DataInputStream reply = frame(link.openDataStream(), 102);
        int received = reply.readInt();
        int sent = reply.readInt();
        assertTrue(received >= 0 && sent >= received && sent < 60000);
        // The reply body must end right after the two ints; any extra field fails here.
        assertEquals(-1, reply.read());
    }

    @Test public void socketUrlGivesATcpLink() throws Exception {
        ClosableResource c = Connections.open("socket://127.0.0.1:" + server.tcpPort(), 3, true);
        assertTrue(c instanceof SocketConnection);
        pingRoundTrip((CombinedSource) c);
        assertEquals(server.tcpPort(), ((SocketConnection) c).getPort());
        c.close();
    }

    @Test public void wsUrlGivesTheBridgeWithHandshakeMaskedFramesAndCloseAtEnd() throws Exception {
        // userAgent is a static field, so it is set before the bridge opens and stays set for
        // later tests in the same run.
        WsBridgeClient.userAgent = "MCG-Android/test";
        WsBridgeClient ws = (WsBridgeClient) Connections.open("ws://127.0.0.1:" + server.wsPort() + "/game");
        pingRoundTrip(ws);
        // Two packets written before one flush travel as one message and arrive as both.
        DataOutputStream out = ws.openDataOutput();
        for (int unit = 4; unit <= 5; unit++) {
            out.write(new byte[] {0x55, 0x41, 0, 0, 0, 12, 0x0C, (byte) 0xD6, 0, 0, 0, (byte) unit});
        }
        out.flush();
        DataInputStream in = ws.openDataStream();
        for (int unit = 4; unit <= 5; unit++) {
            // Each request is answered by a 3287 frame carrying the unit and its low bit, so unit
            // 4 reads back (4, 0) and unit 5 reads (5, 1); frame() skips anything else in between.
            DataInputStream reply = frame(in, 3287);
            assertEquals(unit, reply.readInt());
            assertEquals(unit & 1, reply.readInt());
        }
        ws.close();
        // After close the input must reach end of stream; the loop drains whatever was still
        // buffered and would hang the test if -1 never came.
        while (in.read() != -1) { }
    }

    @Test public void aPeerThatClosesEndsTheBridgeStream() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder req = new StringBuilder();
                    while (!req.toString().endsWith("\r\n\r\n")) req.append((char) in.read());
                    // (?s) lets .* run across the header lines, so only the key value is left in
                    // the result.
                    String key = req.toString().replaceAll("(?s).*Sec-WebSocket-Key: (\\S+).*", "$1");
                    OutputStream out = s.getOutputStream();
                    // The accept header is computed with the client's own acceptFor, so the
                    // client's handshake check passes.
                    out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                            + "Sec-WebSocket-Accept: " + WsBridgeClient.acceptFor(key) + "\r\n\r\n").getBytes());
                    // After the handshake the peer sends one message of three payload bytes and
                    // then a close; the client must return exactly those bytes and then -1.
                    out.write(new byte[] {(byte) 0x82, 3, 0x55, 0x43, 9, (byte) 0x88, 2, 0x03, (byte) 0xE8});
                    out.flush();
                    Thread.sleep(300);
                } catch (Exception ignored) {
                }
            });
            t.start();
            WsBridgeClient ws = new WsBridgeClient("ws://127.0.0.1:" + peer.getLocalPort());
            InputStream in = ws.openStream();
            byte[] got = new byte[3];
            assertEquals(3, new DataInputStream(in).read(got, 0, 3));
            assertArrayEquals(new byte[] {0x55, 0x43, 9}, got);
            assertEquals(-1, in.read());
            // Joining before the try closes the ServerSocket lets the peer thread finish and close
            // its own socket first.
            t.join();
        }
    }

    @Test public void aPeerThatDoesNotUpgradeFailsTheConnect() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets 200 with no body (length -1), a plain response instead of the protocol
        // switch the bridge waits for.
        http.createContext("/", e -> { e.sendResponseHeaders(200, -1); e.close(); });
        http.start();
        try {
            new WsBridgeClient("ws://127.0.0.1:" + http.getAddress().getPort() + "/");
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().contains("khong nang cap"));
        } finally {
            http.stop(0);
        }
    }

    @Test public void unknownSchemeIsALinkException() throws Exception {
        try {
            Connections.open("bt://0050C2000001");
            fail();
        } catch (LinkException expected) {
        }
    }

    @Test public void httpGetAndPostWithHeadersAndResponseCode() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The echo reply joins method, the custom header (null when absent) and the request body
        // with spaces; POST gets 201, anything else 200.
        http.createContext("/echo", e -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            e.getRequestBody().transferTo(body);
            byte[] reply = (e.getRequestMethod() + " " + e.getRequestHeaders().getFirst("X-Khong-Dung") + " " + body).getBytes();
            e.getResponseHeaders().add("Content-Type", "text/plain");
            e.sendResponseHeaders(e.getRequestMethod().equals("POST") ? 201 : 200, reply.length);
            e.getResponseBody().write(reply);
            e.close();
        });
        http.start();
        String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/echo?x=1";
        try {
            // Opened directly through PacketBuffer.openConnection; the POST below goes through
            // Connections.open, so both routes must yield an HttpConnection.
            HttpConnection get = PacketBuffer.openConnection(url, false);
            get.setRequestMethod("GET");
            get.setHeader("X-Khong-Dung", "portal.example");
            assertEquals(200, get.getResponseCode());
            assertEquals("OK", get.getResponseMessage());
            assertEquals("text/plain", get.getType());
            assertEquals("x=1", get.getQuery());
            assertEquals("/echo?x=1", get.getFile());
            assertEquals(http.getAddress().getPort(), get.getPort());
            // GET sends no body, which leaves the trailing space after the header value.
            assertEquals("GET portal.example ", new String(get.openDataStream().readAllBytes()));
            try {
                // Once the response has been read the request is fixed, so a late header throws
                // IOException.
                get.setHeader("late", "1");
                fail();
            } catch (IOException expected) {
            }
            get.close();
            assertNull(get.getHost());

            HttpConnection post = (HttpConnection) Connections.open(url);
            post.setRequestMethod("POST");
            OutputStream out = post.openOutputStream();
            out.write("hello".getBytes());
            out.close();
            assertEquals(201, post.getResponseCode());
            assertEquals("POST", post.getRequestMethod());
            // getLength is the response's content length: "POST null hello" is 4 + 1 + 4 + 1 + 5 =
            // 15 bytes, the header being absent on this request.
            assertEquals(15, post.getLength());
            assertEquals("POST null hello", new String(post.openStream().readAllBytes()));
            post.close();
        } finally {
            http.stop(0);
        }
    }
}
