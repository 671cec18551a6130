package unnamed;

/**
 * Checked exception; the no-argument form leaves the message null.
 */
public class GameWorldFailure extends Exception {
    public GameWorldFailure(String error) {
        super(error);
    }

    public GameWorldFailure() {
    }
}
