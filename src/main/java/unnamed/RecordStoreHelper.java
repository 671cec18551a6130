package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * This is the helper class that is used in the compatibility layer The class is
 * responsible for creating the record store database.
 */
final class RecordStoreHelper extends SQLiteOpenHelper {
    final RecordStoreManager store;

    /**
     * This is the constructor that creates the helper given the various
     * parameters
     *
     * @param context The Application context
     * @param name    The database name
     * @param factory The SQLite factory
     * @param version The version
     */
    RecordStoreHelper(final RecordStoreManager store, Context context, String name, SQLiteDatabase.CursorFactory factory,
                      int version) {
        // The database is not opened here. SQLiteOpenHelper creates or opens it when first asked
        // for a database.
        super(context, name, factory, version);
        this.store = store;

    }

    /**
     * This is called when the database is created
     *
     * @param db The database instance
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Both tables are created in one transaction. If either statement throws,
        // setTransactionSuccessful is never reached and neither table is committed.
        db.beginTransaction();
        db.execSQL("CREATE TABLE recordstore (recordstore_pk INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "name VARCHAR(30) NOT NULL," + "current_size INT DEFAULT 0," + "nextId INT DEFAULT 1,"
                + "auth_mode INT DEFAULT 0," + "writeable TINYINT(1) DEFAULT 0," + "version INT DEFAULT 0,"
                + "number_of_records INT DEFAULT 0,"
                + "timestamp INT DEFAULT 0" + ");");
        // recordstore_fk holds a recordstore_pk value by convention only. No FOREIGN KEY clause is
        // declared, so SQLite neither enforces it nor cascades deletes.
        db.execSQL("CREATE TABLE record (" + "record_pk INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,"
                + "recordstore_fk INT NOT NULL," + "bytes BLOB," + "record_number INT NOT NULL);");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * For upgrading
     *
     * @param db         The database instance
     * @param oldVersion The old version of the data
     * @param newVersion The new version of the data
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
