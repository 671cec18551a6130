package unnamed;

/**
 * The session state local listener.
 */
public interface SessionListener {
    /**
     * Called with the session that became ready.
     */
    public void onSessionReady(FrameSession conn);
}
