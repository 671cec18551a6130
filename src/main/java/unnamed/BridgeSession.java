package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Only sendCommand declares both IOException and MediaException; close and disconnect declare
 * no checked exceptions.
 */
public interface BridgeSession extends BaseLookup {
    void close();

    int readStatus(int code) throws MediaException;

    void sendCommand(String command) throws IOException, MediaException;

    void flush() throws IOException;

    String getLabel();

    void connect() throws IOException;

    void disconnect();

    void writeTo(OutputStream outputStream);
}
