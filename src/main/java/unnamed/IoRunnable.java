/*
 * A unit of work whose run method may throw IOException to its caller.
 */
package unnamed;

import java.io.IOException;

interface IoRunnable {
    void run() throws IOException;
}
