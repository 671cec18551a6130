package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The handler for the paired connection.
 */
public interface FrameSession extends ClosableResource {
    /**
     * Constant to use when frame is a text message.
     */
    public static final String TEXT_TYPE = "text";
    /**
     * Constant to use when frame is a binary message.
     */
    public static final String BINARY_TYPE = "binary";

    /**
     * Registers the session listener.
     */
    public void addListener(SessionListener callback) throws IOException;

    /**
     * Creates a new entry for the session.
     */
    public DatedEntry createSession(String shared, String graphId);

    /**
     * Transmits the frame to the remote side.
     */
    public void sendFrame(DatedEntry buf) throws IOException, InterruptedIOException;

    /**
     * Reads the next frame.
     */
    public DatedEntry takeNextFrame() throws IOException, InterruptedIOException;

    /**
     * Finds the entry of the given session.
     */
    public DatedEntry findSession(String session_id);

    /**
     * Returns the index of the given entry.
     */
    public int indexOfFrame(DatedEntry play_entry);
}
