/*
 * An unchecked game error that can be built with or without a message.
 */
package unnamed;

public class GameException extends RuntimeException {
	public GameException(String message) {
		super(message);
	}
	
	public GameException() {
		
	}
}
