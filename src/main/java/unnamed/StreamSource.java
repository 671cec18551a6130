package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The StreamSource that is used in the compatibility layer to read stream over
 * the resource.
 */
public interface StreamSource extends ClosableResource {
    /**
     * This method returns a {@link java.io.InputStream} for the resource.
     */
    public InputStream openStream() throws IOException;

    /**
     * This method returns a {@link java.io.DataInputStream} for the resource.
     */
    public DataInputStream openDataStream() throws IOException;
}
