package unnamed;

/**
 * A message of a FrameSession: its address and the time it was sent or received.
 */
public interface DatedEntry {
    String getAddress();

    void setAddress(String address);

    java.util.Date getTimestamp();
}
