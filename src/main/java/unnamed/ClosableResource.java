/*
 * One-method interface for anything that must be released; close may throw IOException.
 */
package unnamed;

import java.io.IOException;

/**
 * Anything the Connector opens: a socket, an HTTP request, a file, a message session. close()
 * releases it.
 */
public interface ClosableResource {
    void close() throws IOException;
}
