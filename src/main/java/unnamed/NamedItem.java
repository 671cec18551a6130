package unnamed;

/**
 * Adds no state; both constructors only delegate to GameWorldFailure.
 */
public class NamedItem extends GameWorldFailure {

	public NamedItem(String message) {
		super(message);
	}

	public NamedItem() {
	}

}
