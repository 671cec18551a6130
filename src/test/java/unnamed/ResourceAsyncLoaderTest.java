/*
 * Runs jobs on the async resource loader's worker thread and polls for their effects, because
 * results arrive asynchronously. The first test reads bytes from a synced mirror cache. It then
 * queues deferred call and show jobs for a DbResourceStore, which the worker holds until GameState
 * asks for a repaint. A second store throws part way through, showing how a partly applied batch
 * is finished on a later pass. The second test feeds a package that is cut short and then whole,
 * to check that the load is retried. The MIDlet's started flag and the shared statics are reset in
 * finally blocks.
 */
package unnamed;

import static org.junit.Assert.*;

import com.tordetix.sanguo.SanguoMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs on the async resource loader's worker: bytes from the synced cache, deferred store and commit. */
@RunWith(RobolectricTestRunner.class)
public class ResourceAsyncLoaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Counts calls to the store hooks. The worker thread writes them and the polling lambdas on
     * the test thread read them.
     */
    int opened, closed;
    /**
     * While this is true, the second store's setDb throws. It is volatile so that the worker sees
     * the test thread clear it.
     */
    volatile boolean busy = true;

    @Test public void bytesFromTheSyncedCacheThenStoreAndCommitJobs() throws Exception {
        MirrorCache kho = MirrorCacheSyncTest.synced(tmp, "world.pkg", new byte[] {7, 8, 9});
        CacheWarmer.warm(kho);
        SanguoMIDlet.started = true;
        ResourceAsyncLoader loader = new ResourceAsyncLoader();
        try {
            int key = loader.enqueueLoad(ResourceAsyncLoader.TYPE_READ_BYTES, "world.pkg", null);
            assertTrue(PacketLinkTest.waitFor(10000, () -> loader.isReady(key)));
            // A result is handed out only once, so a second take finds nothing.
            assertArrayEquals(new byte[] {7, 8, 9}, (byte[]) loader.takeResult(key));
            assertNull(loader.takeResult(key));

            DbResourceStore store = new DbResourceStore((byte) 2, 0, "nhom", false) {
                @Override protected void onOpen() { opened++; }
                @Override protected void onClose() { closed++; }
            };
            // Two call jobs and then a show job make up one batch for this store, and the test
            // expects them to be applied in queue order.
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_CALL, store, "nhom1", new byte[] {1, 2}, 0);
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_CALL, store, "save", new byte[] {5}, 0);
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_SHOW, store, null, null, 1);
            // Stored bytes can be read back by name before the store has them.
            assertArrayEquals(new byte[] {5}, loader.getDataByName("save"));
            // The worker takes them in but holds them while no repaint is asked for.
            assertTrue(PacketLinkTest.waitFor(10000, () -> !loader.isReady(-2)));
            assertNull(store.getDb("save"));
            // The worker applies them, in order, once the game asks for a repaint.
            GameState.repaintPending = true;
            // The test waits on the close hook, not on a fixed sleep: once onClose has run, both
            // writes are expected to be in the store.
            assertTrue(PacketLinkTest.waitFor(10000, () -> closed == 1));
            assertArrayEquals(new byte[] {1, 2}, store.getEntry("nhom1", 1));
            assertArrayEquals(new byte[] {5}, store.getDb("save"));
            assertEquals(1, opened);
            assertTrue(loader.isReady(-2));
            // Once a write has been applied, the loader drops its pending copy, so the name no
            // longer reads through the loader.
            assertNull(loader.getDataByName("save"));

            // A store that fails midway keeps what it took once, and the rest is applied on a
            // later pass once it works again; meanwhile names stay readable.
            DbResourceStore later = new DbResourceStore((byte) 1, 0, "lan", false) {
                @Override protected void setDb(String name, byte[] data) {
                    if (busy) throw new IllegalStateException("busy");
                    super.setDb(name, data);
                }
                @Override protected void onClose() { closed++; }
            };
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_CALL, later, "lan0", new byte[] {3}, 0);
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_CALL, later, "save", new byte[] {6}, 0);
            loader.enqueueTask(ResourceAsyncLoader.TYPE_DEFERRED_SHOW, later, null, null, 1);
            // The first call job reaches the store even while setDb throws. Afterwards the loader
            // no longer holds lan0 but still holds save, so only the failed part is kept for a
            // retry.
            assertTrue(PacketLinkTest.waitFor(10000, () -> later.getEntry("lan0", 1) != null));
            assertNull(loader.getDataByName("lan0"));
            assertArrayEquals(new byte[] {6}, loader.getDataByName("save"));
            busy = false;
            assertTrue(PacketLinkTest.waitFor(10000, () -> closed == 2));
            // After the retry there is no second lan0 entry, so the part that had already been
            // taken was not applied twice.
            assertNull(later.getEntry("lan0", 2));
            assertArrayEquals(new byte[] {6}, later.getDb("save"));
        } finally {
            // The statics are reset even if an assertion fails, so that later tests find the
            // loader idle.
            SanguoMIDlet.started = false;
            GameState.repaintPending = false;
        }
    }

    @Test public void aPackageCutShortIsParsedAgainOnceItsBytesAreWhole() throws Exception {
        SanguoMIDlet.started = true;
        ResourceAsyncLoader loader = new ResourceAsyncLoader();
        try {
            // Four bytes are too few for a whole package, so the load must not finish within half
            // a second.
            GameState.buffer = new byte[] {0, 0, 0, 5};
            int key = loader.enqueueLoad(ResourceAsyncLoader.TYPE_LOAD_PACKAGE, "pkg", null);
            assertFalse(PacketLinkTest.waitFor(500, () -> loader.isReady(key)));
            // The package as MapConfig reads it: area 5, no sheet, palette, sets, animation or maps.
            ByteArrayOutputStream pkg = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(pkg);
            out.writeInt(5);
            for (int i = 0; i < 4; i++) out.writeShort(16);
            out.writeUTF("");
            out.writeShort(0);
            out.writeByte(0);
            out.writeUTF("");
            out.writeShort(0);
            out.writeByte(0);
            GameState.buffer = pkg.toByteArray();
            // Once the buffer is replaced by the whole package, the worker's next attempt parses
            // it; area 5 shows that the new bytes were the ones read.
            assertTrue(PacketLinkTest.waitFor(10000, () -> loader.isReady(key)));
            assertEquals(5, GameState.loader.area);
        } finally {
            SanguoMIDlet.started = false;
            GameState.buffer = null;
        }
    }
}
