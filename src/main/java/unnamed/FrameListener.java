package unnamed;

/**
 * Callback taking long view coordinates and int screen width and height.
 */
public abstract interface FrameListener {
    void onFrame(long viewX, long viewY, int screenW, int screenH);
}
