/*
 * Thrown by RecordFile's checkOpen when any call comes after close on that handle.
 */
package unnamed;

/**
 * A RecordStoreException raised with or without a message.
 */
public class RecordStoreNotOpenException extends RecordStoreException {
	public RecordStoreNotOpenException (String message) {
		super(message);
	}

	public RecordStoreNotOpenException() {
		super();
	}

}
