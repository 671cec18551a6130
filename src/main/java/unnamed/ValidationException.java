package unnamed;

/**
 * A GameWorldFailure raised with or without a message.
 */
public class ValidationException extends GameWorldFailure {
	public ValidationException (String message) {
		super(message);
	}

	public ValidationException() {
		super();
	}

}
