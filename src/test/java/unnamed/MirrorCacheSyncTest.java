/*
 * Tests MirrorCache syncing against local MirrorServer HTTP servers built over temporary folders.
 * mirror() writes numbered files under resources/, serve() starts a server on a free port and
 * records it for stop() to shut down, and the listener keeps each progress report. The cases cover
 * a first packed sync, an incremental sync with a changed and a stray file, and the wipe marker.
 * They also cover a race against a dead mirror, a checksum mismatch and a manifest that doesn't
 * parse.
 */
package unnamed;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.MirrorServer;

/** The game data sync (PipActivity's DownloadTask) against the stand-in mirror. */
public class MirrorCacheSyncTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final List<HttpServer> servers = new ArrayList<>();
    final List<long[]> progress = new ArrayList<>();
    final SyncProgressListener listener = (done, total, stage, left) -> {
        // Only done, total and left are kept; the stage argument is not recorded.
        synchronized (progress) { progress.add(new long[] {done, total, left}); }
    };

    @After public void stop() {
        for (HttpServer s : servers) s.stop(0);
    }

    File mirror(int files) throws IOException {
        File root = tmp.newFolder();
        new File(root, "resources").mkdirs();
        for (int i = 0; i < files; i++) {
            Files.write(new File(root, "resources/f" + i + ".bin").toPath(), ("data " + i).getBytes());
        }
        return root;
    }

    String serve(File root) throws IOException {
        HttpServer s = MirrorServer.start(root, 0);
        servers.add(s);
        // Port 0 lets the system choose a free port; the trailing slash lets paths be appended to
        // the URL.
        return "http://127.0.0.1:" + s.getAddress().getPort() + "/";
    }

    /** A cache synced once from a mirror of its own that serves one file under resources/. */
    static MirrorCache synced(TemporaryFolder tmp, String name, byte[] data) throws Exception {
        File root = tmp.newFolder("mirror");
        new File(root, "resources").mkdirs();
        Files.write(new File(root, "resources/" + name).toPath(), data);
        HttpServer mirror = MirrorServer.start(root, 0);
        MirrorCache kho = new MirrorCache(tmp.newFolder("kho"), "http://127.0.0.1:" + mirror.getAddress().getPort() + "/");
        try {
            kho.sync(null);
        } finally {
            // The mirror stops even when sync throws, so no server outlives the helper.
            mirror.stop(0);
        }
        return kho;
    }

    @Test public void syncsPacksThenSinglesAndServesTheCacheToTheGame() throws Exception {
        File root = mirror(70);
        File appDir = tmp.newFolder("files");
        MirrorCache kho = new MirrorCache(new File(appDir, "kho"), serve(root));
        kho.clearCache();
        StatsRecord stats = kho.sync(listener);
        // With an empty cache and 70 files, the sync takes the packed route and fetches all 70.
        assertTrue(stats.packed);
        assertEquals(70, stats.taken);
        long[] last = progress.get(progress.size() - 1);
        // The last report has nothing left and done equal to total.
        assertEquals(0, last[2]);
        assertEquals(last[1], last[0]);
        // Once warmed, ResourceHelper reads from this cache, so f69.bin returns its served bytes.
        CacheWarmer.warm(kho);
        assertEquals("data 69", new String(ResourceHelper.load("f69.bin")));

        // A changed file and a stray file: one single download, the stray deleted.
        Files.write(new File(root, "resources/f3.bin").toPath(), "changed".getBytes());
        // The index is rebuilt so it describes f3.bin's new content.
        MirrorServer.writeIndex(root);
        // A file in the cache that the mirror doesn't list; the next sync must delete it.
        Files.write(new File(appDir, "kho/tep/stray.bin").toPath(), "x".getBytes());
        stats = kho.sync(listener);
        // Only one file differs, so it is downloaded singly rather than as part of a pack.
        assertFalse(stats.packed);
        assertEquals(1, stats.taken);
        assertEquals(1, stats.deleted);
        assertEquals("changed", new String(ResourceHelper.load("f3.bin")));

        // The wipe marker clears the cache before the next sync.
        new File(appDir, "xoa-kho").mkdirs();
        // The xoa-kho directory beside the cache makes clearCache wipe it and return true;
        // afterwards nothing loads, and a full sync takes all 70 again.
        assertTrue(kho.clearCache());
        assertNull(kho.load("f3.bin"));
        assertEquals(70, kho.sync(listener).taken);
    }

    @Test public void aDeadFirstMirrorLosesTheRace() throws Exception {
        int dead;
        // Binding port 0 and closing straight away yields a port with nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) { dead = s.getLocalPort(); }
        // Two mirrors separated by a comma, the dead one first.
        MirrorCache kho = new MirrorCache(tmp.newFolder(), "http://127.0.0.1:" + dead + "/, " + serve(mirror(2)));
        assertEquals(2, kho.sync(listener).taken);
        // The live mirror wins, so currentMirror ends with its port.
        assertTrue(kho.currentMirror().endsWith(servers.get(0).getAddress().getPort() + "/"));
    }

    @Test public void aWrongSha256FailsAfterItsRounds() throws Exception {
        File root = mirror(2);
        String url = serve(root);
        // f1.bin changes after the server has started and the index isn't rebuilt, so its bytes no
        // longer match what the index lists.
        Files.write(new File(root, "resources/f1.bin").toPath(), "data 9".getBytes());
        MirrorCache kho = new MirrorCache(tmp.newFolder(), url);
        try {
            kho.sync(listener);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("sai sha/co: f1.bin"));
        }
        // A failed sync leaves nothing loadable, not even f0.bin, whose bytes did match.
        assertNull(kho.load("f0.bin"));
    }

    @Test public void aManifestThatDoesNotParseFails() throws Exception {
        File root = mirror(1);
        String url = serve(root);
        // Replaces the manifest with a line whose fields don't parse, so sync must fail with an
        // IOException.
        Files.write(new File(root, "manifest.tsv").toPath(), "f0.bin\tmuoi\tabc\n".getBytes());
        try {
            new MirrorCache(tmp.newFolder(), url).sync(listener);
            fail();
        } catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("manifest hong"));
        }
    }
}
