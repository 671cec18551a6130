package unnamed;

/**
 * A RecordStoreException raised with or without a message.
 */
public class ValidationException extends RecordStoreException {
	public ValidationException (String message) {
		super(message);
	}

	public ValidationException() {
		super();
	}

}
