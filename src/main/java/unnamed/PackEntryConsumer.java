/*
 * Receives each chunk of a loaded pack together with that chunk's bytes.
 */
package unnamed;

import java.io.IOException;

interface PackEntryConsumer {
    void accept(Chunk chunk, byte[] data) throws IOException;
}
