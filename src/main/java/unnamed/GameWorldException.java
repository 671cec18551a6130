package unnamed;

/**
 * Checked exception; the no-argument form leaves the message null.
 */
public class GameWorldException extends Exception {
    public GameWorldException(String error) {
        super(error);
    }

    public GameWorldException() {
    }
}
