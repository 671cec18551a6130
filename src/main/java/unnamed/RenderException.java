/*
 * Unchecked RuntimeException subtype, constructed either without a message or with one.
 */
package unnamed;

public class RenderException extends RuntimeException {
	public RenderException() {
		super();
	}

	public RenderException (String message) {
		super(message);
	}
}
