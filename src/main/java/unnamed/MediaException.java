/*
 * Carries only a message; no constructor takes a cause.
 */
package unnamed;

/**
 * Checked exception; the no-argument form leaves the message null.
 */
public class MediaException extends Exception {
    public MediaException(String error) {
        super(error);
    }

    public MediaException() {
    }
}
