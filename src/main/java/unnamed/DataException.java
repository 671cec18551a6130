/*
 * Checked exception that carries only a message.
 */
package unnamed;

/**
 * A contact list query or close that failed.
 */
public class DataException extends Exception {
    public DataException(String message) {
        super(message);
    }
}
