package unnamed;

/**
 * Adds no state; both constructors only delegate to GameWorldFailure.
 */
public class RecordNotFoundException extends GameWorldFailure {

	public RecordNotFoundException(String message) {
		super(message);
	}

	public RecordNotFoundException() {
	}

}
