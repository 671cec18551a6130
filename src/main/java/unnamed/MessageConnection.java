package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * The handler for the paired connection.
 */
public interface MessageConnection extends ClosableResource {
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
    public void setListener(MessageListener listener) throws IOException;

    /**
     * Creates a new message of the given type to the given address.
     */
    public Message newMessage(String type, String address);

    /**
     * Transmits the frame to the remote side.
     */
    public void send(Message message) throws IOException, InterruptedIOException;

    /**
     * Reads the next frame.
     */
    public Message receive() throws IOException, InterruptedIOException;

    /**
     * Creates a new message of the given type to this session's address.
     */
    public Message newMessage(String type);

    /**
     * Returns the number of segments the message needs.
     */
    public int numberOfSegments(Message message);
}
