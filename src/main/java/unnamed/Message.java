/*
 * In MessageSession's entries, the timestamp stays null until the message is delivered.
 */
package unnamed;

/**
 * A message of a MessageConnection: its address and the time it was sent or received.
 */
public interface Message {
    String getAddress();

    void setAddress(String address);

    java.util.Date getTimestamp();
}
