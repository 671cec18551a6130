/*
 * Drives the record stores through GameUtil's helpers and through RecordFile directly, covering
 * numbered records, prefix-keyed records, deletion and removal of a whole store. Each test starts
 * with the static manager cleared, so the next call builds a fresh one over the same database
 * file. Clearing it again in the middle shows that the records live in that file and not in
 * memory. All stores share the one database, so deleting one store must leave another intact.
 */
package unnamed;

import static org.junit.Assert.*;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Save data (J2ME RMS) in SQLite, through GameUtil's record routines as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class RecordStoreTest {
    /**
     * Gives the host a Robolectric activity before any store is touched, and drops a manager left
     * over from an earlier test.
     */
    @Before public void activity() {
        WebHost.defaultActivity = Robolectric.buildActivity(Activity.class).get();
        RecordStoreManager.instance = null;
    }

    /**
     * Passes null through, so that an absent record can be checked with assertNull.
     */
    static String text(byte[] b) {
        return b == null ? null : new String(b);
    }

    @Test public void recordsOnTwoStoresSurviveReopeningAndDeletedOnesAreGone() throws Exception {
        // Ids in a new store start at 1 and count up.
        assertEquals(1, GameUtil.saveRecord("luu", "one".getBytes()));
        assertEquals(2, GameUtil.saveRecord("luu", "two".getBytes()));
        assertTrue(GameUtil.writeRecordAt("luu", 2, "TWO".getBytes()));
        // An id that was never handed out is not created by a write; the write just reports false.
        assertFalse(GameUtil.writeRecordAt("luu", 7, "none".getBytes()));
        // One record per prefix: a second 'S' replaces the first.
        assertTrue(GameUtil.appendRecord("cai-dat", "sound on".getBytes(), (byte) 'S'));
        assertTrue(GameUtil.appendRecord("cai-dat", "lang vi".getBytes(), (byte) 'L'));
        assertTrue(GameUtil.appendRecord("cai-dat", "sound off".getBytes(), (byte) 'S'));

        // A new manager and helper on the same database file.
        RecordStoreManager.instance = null;
        assertEquals("sound off", text(GameUtil.loadRecordWithPrefix("cai-dat", (byte) 'S')));
        assertEquals("lang vi", text(GameUtil.loadRecordWithPrefix("cai-dat", (byte) 'L')));
        assertNull(GameUtil.loadRecordWithPrefix("cai-dat", (byte) 'X'));
        assertNull(GameUtil.loadRecordWithPrefix("khong-co", (byte) 'S'));
        // The two prefixed records hold ids 1 and 2, because the second 'S' write replaced a
        // record instead of adding one.
        RecordFile settings = RecordFile.open("cai-dat", false);
        RecordCursor all = settings.enumerate(null, null, false);
        assertEquals(1, all.nextRecordId());
        assertEquals(2, all.nextRecordId());
        assertFalse(all.hasNext());
        settings.close();
        assertEquals("TWO", text(GameUtil.loadArchiveEntry("luu", 2)));

        // A deleted id reads as an invalid record id and is not handed out again.
        assertTrue(GameUtil.deleteRecord("luu", 1));
        assertFalse(GameUtil.deleteRecord("luu", 1));
        RecordFile save = RecordFile.open("luu", false);
        try {
            save.readRecordBytes(1);
            fail();
        } catch (RecordNotFoundException expected) {
        }
        // The next id is 3 and not 1: ids freed by deletion are not reused.
        assertEquals(3, save.write("three".getBytes(), 0, 5));
        save.close();
        try {
            save.readRecordBytes(2);
            fail("a closed store");
        } catch (RecordStoreNotOpenException expected) {
        }

        // After the store is removed, opening it without create fails. Saving again starts a new
        // store whose ids restart at 1, and the other store is untouched.
        GameUtil.deleteFile("luu");
        try {
            RecordFile.open("luu", false);
            fail();
        } catch (RecordStoreNotFoundException expected) {
        }
        assertEquals(1, GameUtil.saveRecord("luu", "again".getBytes()));
        assertEquals("lang vi", text(GameUtil.loadRecordWithPrefix("cai-dat", (byte) 'L')));
    }
}
