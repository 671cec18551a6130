package unnamed;

/**
 * The session state local listener.
 */
public interface SessionListener {
    /**
     * Called with the session a message arrived on.
     */
    public void onMessage(FrameSession session);
}
