package unnamed;

/**
 * The session state local listener.
 */
public interface MessageListener {
    /**
     * Called with the session a message arrived on.
     */
    public void onMessage(MessageConnection session);
}
