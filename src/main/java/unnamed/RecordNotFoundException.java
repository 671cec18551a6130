/*
 * Raised for a record id missing from its store, and by RecordCursor after its end.
 */
package unnamed;

/**
 * Adds no state; both constructors only delegate to RecordStoreException.
 */
public class RecordNotFoundException extends RecordStoreException {

	public RecordNotFoundException(String message) {
		super(message);
	}

	public RecordNotFoundException() {
	}

}
