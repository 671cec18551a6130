package unnamed;

/**
 * A RecordStoreException raised with or without a message.
 */
public class ProtocolException extends RecordStoreException {
	public ProtocolException (String message) {
		super(message);
	}

	public ProtocolException() {
		super();
	}

}
