/*
 * Renders into an offscreen image sized to the display, and on setScene copies that image onto the
 * given painter at the origin. refresh and setBounds forward to drawFrame and onFrameAdvanced. The
 * flag words work as a pair: pendingFlags gathers the flags to be handed out, and takeFlags
 * returns it under the object lock. It then reloads pendingFlags from activeFlags, so activeFlags
 * acts as a baseline that is present again after every take.
 */
package unnamed;

/**
 * Component drawn into its own offscreen image.
 */
public abstract class BaseComponent extends GameView {

    public static final int FLAG_2	= (1 << 1);
    public static final int FLAG_4	= (1 << 2);
    public static final int FLAG_32   = (1 << 5);
    public static final int FLAG_64   = (1 << 6);
    public static final int FLAG_256  = (1 << 8);
    public static final int FLAG_512  = (1 << 9);
    public static final int FLAG_1024 = (1 << 10);
    public static final int FLAG_2048 = (1 << 11);
    public static final int FLAG_4096 = (1 << 12);
    
    int activeFlags;
    int pendingFlags;
    
    boolean visible;
    
    Image offscreenImage;

    protected BaseComponent (boolean visible)
    {
        this.visible = visible;
        // The image is sized once, from getDisplayWidth and getDisplayHeight. Nothing in this
        // class recreates it afterwards.
        this.offscreenImage = Image.create(getDisplayWidth(), getDisplayHeight());
    }

    @Override
    public void setScene (CanvasPainter g)
    {
        // Drawing done through getGraphics becomes visible only here, when the whole offscreen
        // image is copied at 0,0.
        g.drawImage(offscreenImage, 0, 0, 20);
    }

    public void refresh()
    {
		drawFrame();
    }
   
    public void setBounds (int x, int y, int w, int h)
    {
		onFrameAdvanced(x, y, w, h);
    }
    
    protected CanvasPainter getGraphics()
    {
    	// Callers draw into the offscreen image rather than the screen, so their output appears at
    	// the next setScene.
    	return offscreenImage.getGraphics();
    }
    
    /**
     * Returns the pending flags and resets them to the active flags.
     */
    public int takeFlags()
    {
		synchronized(this)
		{
		    // Example: with activeFlags 2 and pendingFlags 6, this returns 6 and leaves
		    // pendingFlags at 2 for the next call.
		    int flags = pendingFlags;
		    pendingFlags = activeFlags;
		    
		    return flags;
		}
    }
}
