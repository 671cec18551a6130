/*
 * Because it is an IOException, any handler for I/O failures catches it.
 */
package unnamed;

import java.io.IOException;

/**
 * Thrown when no connection can be made for an address, such as an unknown scheme.
 */
public class LinkException extends IOException {
    public LinkException(String message) {
        super(message);
    }
}
