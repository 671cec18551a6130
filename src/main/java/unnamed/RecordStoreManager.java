/*
 * One shared instance, made by get, serves every RecordFile, and its synchronized methods let only
 * one call use the database at a time. Stores are addressed by the recordstore_pk key that
 * openStore returns. Each record change runs in a single transaction together with the update of
 * its store row's counters (nextId, number_of_records, current_size, version, timestamp), so
 * counters and record rows commit or roll back together.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Keeps the record stores in SQLite: one recordstore row per store and one record row per record,
 * in the tables RecordStoreHelper creates. record_number is the record id the store hands out from
 * its nextId column. Errors are the record store exceptions: RecordStoreNotFoundException for a store that
 * does not exist, RecordNotFoundException for a record id that does not.
 */
final class RecordStoreManager {
    static final String DATABASE = "recordstores.db";
    /**
     * Set by get on first use and never reset.
     */
    static RecordStoreManager instance;

    private final RecordStoreHelper helper;

    RecordStoreManager(Context context) {
        // A null factory selects the default cursor; 1 is the schema version passed to the helper.
        this.helper = new RecordStoreHelper(this, context, DATABASE, null, 1);
    }

    /**
     * The manager over the running activity's database, made on first use.
     */
    static synchronized RecordStoreManager get() {
        if (instance == null) {
            // The application context keeps the database independent of any one activity;
            // WebHost.defaultActivity must be set before the first call.
            instance = new RecordStoreManager(WebHost.defaultActivity.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns the store's key, creating the store when asked.
     */
    synchronized int openStore(String name, boolean create) throws RecordStoreException {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        Cursor c = db.rawQuery("SELECT recordstore_pk FROM recordstore WHERE name = ?", new String[] {name});
        try {
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            // The cursor is closed in finally, even on the early return above.
            c.close();
        }
        if (!create) {
            throw new RecordStoreNotFoundException(name);
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Columns not set here, such as nextId and the counters, take the table's defaults.
        values.put("writeable", 1);
        values.put("timestamp", System.currentTimeMillis());
        // insertOrThrow throws SQLException on failure; the long row id is cast to the int key.
        return (int) db.insertOrThrow("recordstore", null, values);
    }

    synchronized void deleteStore(String name) throws RecordStoreException {
        // A missing name throws RecordStoreNotFoundException before anything is deleted; the
        // nested synchronized call is reentrant.
        int store = this.openStore(name, false);
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Records and the store row are deleted in one transaction, so a failure keeps both.
            db.delete("record", "recordstore_fk = ?", new String[] {String.valueOf(store)});
            db.delete("recordstore", "recordstore_pk = ?", new String[] {String.valueOf(store)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized byte[] getRecord(int store, int id) throws RecordStoreException {
        Cursor c = this.helper.getReadableDatabase().rawQuery(
                "SELECT bytes FROM record WHERE recordstore_fk = ? AND record_number = ?",
                new String[] {String.valueOf(store), String.valueOf(id)});
        try {
            if (!c.moveToFirst()) {
                throw new RecordNotFoundException("record " + id);
            }
            byte[] data = c.getBlob(0);
            // A null blob comes back as an empty array, so callers can always take its length.
            return data == null ? new byte[0] : data;
        } finally {
            c.close();
        }
    }

    /**
     * Adds a record under the store's next id and returns that id.
     */
    synchronized int addRecord(int store, byte[] data, int offset, int length) throws RecordStoreException {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Read inside the transaction, and this class only ever increases nextId, so ids of
            // deleted records are not handed out again; with nextId 3 the record gets 3 and nextId
            // becomes 4. A missing store row throws here, and the transaction ends without
            // committing.
            int id = this.queryInt(db, "SELECT nextId FROM recordstore WHERE recordstore_pk = ?", store);
            ContentValues values = new ContentValues();
            values.put("recordstore_fk", store);
            values.put("record_number", id);
            // Only the slice is stored; an offset or length outside data throws before anything is
            // inserted.
            values.put("bytes", copy(data, offset, length));
            db.insertOrThrow("record", null, values);
            db.execSQL("UPDATE recordstore SET nextId = nextId + 1, number_of_records = number_of_records + 1,"
                    + " current_size = current_size + ?, version = version + 1, timestamp = ? WHERE recordstore_pk = ?",
                    new Object[] {length, System.currentTimeMillis(), store});
            db.setTransactionSuccessful();
            return id;
        } finally {
            db.endTransaction();
        }
    }

    synchronized void setRecord(int store, int id, byte[] data, int offset, int length) throws RecordStoreException {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A missing id throws RecordNotFoundException before any write; the old length gives
            // the size change, so replacing 10 bytes with 4 lowers current_size by 6.
            int old = this.getRecord(store, id).length;
            ContentValues values = new ContentValues();
            values.put("bytes", copy(data, offset, length));
            db.update("record", values, "recordstore_fk = ? AND record_number = ?",
                    new String[] {String.valueOf(store), String.valueOf(id)});
            db.execSQL("UPDATE recordstore SET current_size = current_size + ?, version = version + 1, timestamp = ?"
                    + " WHERE recordstore_pk = ?", new Object[] {length - old, System.currentTimeMillis(), store});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void deleteRecord(int store, int id) throws RecordStoreException {
        SQLiteDatabase db = this.helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The old length is taken off current_size, and number_of_records drops by one.
            int old = this.getRecord(store, id).length;
            db.delete("record", "recordstore_fk = ? AND record_number = ?",
                    new String[] {String.valueOf(store), String.valueOf(id)});
            db.execSQL("UPDATE recordstore SET number_of_records = number_of_records - 1, current_size = current_size - ?,"
                    + " version = version + 1, timestamp = ? WHERE recordstore_pk = ?",
                    new Object[] {old, System.currentTimeMillis(), store});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The store's record ids in ascending order.
     */
    synchronized int[] recordIds(int store) {
        Cursor c = this.helper.getReadableDatabase().rawQuery(
                "SELECT record_number FROM record WHERE recordstore_fk = ? ORDER BY record_number",
                new String[] {String.valueOf(store)});
        try {
            // A store with no records yields an empty array, not null, so a RecordCursor over it
            // has no next.
            int[] ids = new int[c.getCount()];
            // moveToNext starts before the first row, so its first call lands on row one.
            for (int i = 0; c.moveToNext(); i++) {
                ids[i] = c.getInt(0);
            }
            return ids;
        } finally {
            c.close();
        }
    }

    private int queryInt(SQLiteDatabase db, String sql, int key) throws RecordStoreException {
        Cursor c = db.rawQuery(sql, new String[] {String.valueOf(key)});
        try {
            // No row means the key names no store.
            if (!c.moveToFirst()) {
                throw new RecordStoreNotFoundException("store " + key);
            }
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    private static byte[] copy(byte[] data, int offset, int length) {
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return bytes;
    }
}
