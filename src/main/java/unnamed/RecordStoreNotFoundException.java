/*
 * Thrown by RecordStoreManager when a store name or key has no recordstore row.
 */
package unnamed;

/**
 * A RecordStoreException raised with or without a message.
 */
public class RecordStoreNotFoundException extends RecordStoreException {
	public RecordStoreNotFoundException (String message) {
		super(message);
	}

	public RecordStoreNotFoundException() {
		super();
	}

}
