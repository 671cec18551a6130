/*
 * Base type of the record store errors that RecordFile and RecordStoreManager declare.
 */
package unnamed;

/**
 * Checked exception; the no-argument form leaves the message null.
 */
public class RecordStoreException extends Exception {
    public RecordStoreException(String error) {
        super(error);
    }

    public RecordStoreException() {
    }
}
