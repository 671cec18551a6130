/*
 * Handle for one record store that holds the store's key from RecordStoreManager and an open flag.
 * Each instance call checks the flag and then passes the key and its arguments to the shared
 * manager, so the data itself lives only in the database. Separate open calls for one name give
 * separate handles over the same records, and closing one leaves the others usable.
 */
package unnamed;

/**
 * An open record store: numbered byte records kept by RecordStoreManager.
 */
public class RecordFile {
    private final RecordStoreManager manager;
    private final int store;
    /**
     * Only close sets this false; nothing sets it back.
     */
    private boolean open = true;

    private RecordFile(RecordStoreManager manager, int store) {
        this.manager = manager;
        this.store = store;
    }

    /**
     * Opens the named store. Without create, a missing store throws RecordStoreNotFoundException.
     */
    public static RecordFile open(String name, boolean create) throws RecordStoreException {
        RecordStoreManager manager = RecordStoreManager.get();
        // With create true, a missing name gets a new store row.
        return new RecordFile(manager, manager.openStore(name, create));
    }

    public static void deleteFile(String name) throws RecordStoreException {
        // Works by name only: open handles keep their key, and later calls through them reach a
        // store row that no longer exists.
        RecordStoreManager.get().deleteStore(name);
    }

    public byte[] readRecordBytes(int id) throws RecordStoreException {
        this.checkOpen();
        return this.manager.getRecord(this.store, id);
    }

    /**
     * Adds a record and returns its id.
     */
    public int write(byte[] data, int offset, int length) throws RecordStoreException {
        this.checkOpen();
        return this.manager.addRecord(this.store, data, offset, length);
    }

    public void writeRecord(int id, byte[] data, int offset, int length) throws RecordStoreException {
        this.checkOpen();
        this.manager.setRecord(this.store, id, data, offset, length);
    }

    public void deleteRecord(int id) throws RecordStoreException {
        this.checkOpen();
        this.manager.deleteRecord(this.store, id);
    }

    /**
     * Walks the records in id order. Filtering and sorting are not offered: the game passes null
     * for both and does not keep the walk updated.
     */
    public RecordCursor enumerate(ByteFilter filter, ByteArrayComparator comparator, boolean keepUpdated) throws RecordStoreException {
        this.checkOpen();
        // The ids are fetched now, so records added later are not walked, and a record deleted
        // later makes nextRecord throw RecordNotFoundException.
        return new RecordCursor(this, this.manager.recordIds(this.store));
    }

    public void close() throws RecordStoreException {
        // The check comes first, so closing the same handle twice throws
        // RecordStoreNotOpenException.
        this.checkOpen();
        this.open = false;
    }

    private void checkOpen() throws RecordStoreException {
        if (!this.open) {
            throw new RecordStoreNotOpenException("record store closed");
        }
    }
}
