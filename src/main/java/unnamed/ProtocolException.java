package unnamed;

/**
 * A GameWorldFailure raised with or without a message.
 */
public class ProtocolException extends GameWorldFailure {
	public ProtocolException (String message) {
		super(message);
	}

	public ProtocolException() {
		super();
	}

}
