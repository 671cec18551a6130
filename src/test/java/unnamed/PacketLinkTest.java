package unnamed;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

/** The game link as Downloader opens and uses it: PacketLink's threads, its framing and its reset path. */
@RunWith(RobolectricTestRunner.class)
public class PacketLinkTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static boolean waitFor(long ms, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // Polls every 20 ms until the condition holds or time runs out; a false result means it
        // never held.
        while (System.currentTimeMillis() < end) {
            if (condition.call()) return true;
            Thread.sleep(20);
        }
        return false;
    }

    static PacketBuffer received(int type) {
        // The link's threads fill the inbox while the test scans it, hence the lock.
        synchronized (Downloader.inbox) {
            for (Object p : Downloader.inbox) if (((PacketBuffer) p).type == type) return (PacketBuffer) p;
        }
        return null;
    }

    /** The file bytes the 2382 packets in the inbox carry. */
    static int chunks() {
        int n = 0;
        synchronized (Downloader.inbox) {
            for (Object o : Downloader.inbox) {
                PacketBuffer p = (PacketBuffer) o;
                // Subtracts the fixed fields and the file name that precede the data in each
                // chunk, leaving only file bytes.
                if (p.type == 2382) n += p.data.length - 2 - 2 - "kho.bin".length() - 16;
            }
        }
        return n;
    }

    @Before public void clear() {
        Downloader.inbox.removeAllElements();
    }

    @After public void drop() {
        Downloader.resetNetwork();
    }

    @Test public void wsLinkSendsThePreambleAndCarriesPacketsBothWays() throws Exception {
        GameServer server = GameServer.start(0, 0, tmp.getRoot());
        try {
            // The text after # is sent by the link as its preamble, which the server logs.
            PacketLink link = new PacketLink("ws://127.0.0.1:" + server.wsPort() + "/game#7f0000011f90");
            link.start();
            // Downloader.send goes out through Downloader.connection, so the link is installed
            // there first.
            Downloader.connection = link;
            PacketBuffer poll = new PacketBuffer(3286);
            poll.writeInt(5);
            Downloader.send(poll);
            assertTrue(waitFor(10000, () -> received(3287) != null));
            PacketBuffer reply = received(3287);
            // The reply echoes the polled 5, followed by 1.
            assertEquals(5, reply.readInt());
            assertEquals(1, reply.readInt());
            assertNotNull(received(120));
            assertTrue(server.log.toString(), server.log.toString().contains("preamble 7f0000011f90"));
            assertTrue(server.log.toString().contains("recv 3286 poll unit=5"));

            // A file of 5000 bytes comes back in two 2382 chunks, messages past the 125-byte frame length.
            java.nio.file.Files.write(tmp.newFile("kho.bin").toPath(), new byte[5000]);
            PacketBuffer request = new PacketBuffer(2381);
            request.writeString("m");
            request.writeString("kho.bin");
            Downloader.send(request);
            // 5000 bytes cannot fit WebSocket frames with 7-bit lengths of at most 125, so the
            // extended length forms are exercised; the sum covers all chunks.
            assertTrue(waitFor(10000, () -> chunks() == 5000));
        } finally {
            server.close();
        }
    }

    @Test public void framesOfEachLengthKindAreReadAndABadLeadByteResetsTheLink() throws Exception {
        try (ServerSocket peer = new ServerSocket(0)) {
            Thread t = new Thread(() -> {
                try (Socket s = peer.accept()) {
                    OutputStream out = s.getOutputStream();
                    // The peer writes three frames back to back; the third begins with a lead byte
                    // the reader refuses.
                    out.write(new byte[] {0x55, 0x42, 0, 10, 0x0C, (byte) 0xD7, 0, 0, 0, 5});
                    out.write(new byte[] {0x55, 0x43, 7, 0, 120, 0x12, 0x34});
                    out.write(new byte[] {0x56, 0x41, 0, 0, 0, 8, 0, 102});
                    out.flush();
                    // Keeps the socket open while the client reads what was written.
                    Thread.sleep(3000);
                } catch (Exception ignored) {
                }
            });
            t.start();
            PacketLink link = new PacketLink("socket://127.0.0.1:" + peer.getLocalPort());
            // readPacket is called directly before start, so no receiver thread competes for these
            // bytes.
            PacketBuffer b = link.readPacket();
            assertEquals(3287, b.type);
            assertEquals(5, b.readInt());
            PacketBuffer c = link.readPacket();
            assertEquals(120, c.type);
            assertEquals(0x1234, c.readShort());

            // The receiver refuses the bad lead byte and runs the reset: inbox dropped, link closed.
            Downloader.connection = link;
            // A packet already in the inbox lets the test see that the reset empties it.
            Downloader.inbox.addElement(b);
            // Starting the threads lets the receiver reach the third frame, whose bad lead byte
            // triggers the reset.
            link.start();
            assertTrue(waitFor(10000, () -> Downloader.connection == null));
            assertTrue(Downloader.inbox.isEmpty());
            assertFalse(link.connected);
            // Waits for the peer thread to finish its sleep and close its socket.
            t.join();
        }
    }
}
