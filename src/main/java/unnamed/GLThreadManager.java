/*
 * Tracks which render thread owns a shared slot and whether the GL renderer passes a one-time name
 * check, using this object's monitor to wake waiting threads. checkRenderer sets the renderer flag
 * on its first call only. acquire, release and detach change the owner and call notifyAll.
 */
package unnamed;

import javax.microedition.khronos.opengles.GL10;

class GLThreadManager {
    private static String tag = "GLThreadManager";
    private static final int maxCount = 131072;
    private static final String badRendererPrefix = "Q3Dimension MSM7500 ";
    private boolean initialized;
    private boolean checked;
    private boolean rendererOk;
    private int checkCount;
    private RenderThread owner;

    private void init() {
        if (!this.initialized) {
            this.checkCount = 0;
            this.initialized = true;
        }
    }

    /**
     * Only the first call does any work; later calls return without touching GL.
     */
    public synchronized void checkRenderer(GL10 gl) {
        if (!this.checked) {
            init();
            if (this.checkCount < maxCount) {
                // A renderer name starting with the listed prefix sets rendererOk false.
                this.rendererOk = !gl.glGetString(GL10.GL_RENDERER).startsWith(badRendererPrefix);
                notifyAll();
            }
            this.checked = true;
        }
    }

    public synchronized boolean isSupported() {
        return false;
    }

    public synchronized boolean isBlocked() {
        return false;
    }

    /**
     * Clears ownership only if this thread holds it; notifyAll needs the caller to hold this
     * object's lock.
     */
    public void release(RenderThread thread) {
        if (this.owner == thread) {
            this.owner = null;
        }
        notifyAll();
    }

    public synchronized void detach(RenderThread thread) {
        thread.exited = true;
        if (this.owner == thread) {
            this.owner = null;
        }
        notifyAll();
    }

    /**
     * Grants ownership when the slot is free or already held by this thread. Otherwise it still
     * returns true if the renderer passed the check; if not, it asks the owner to exit and returns
     * false.
     */
    public boolean acquire(RenderThread thread) {
        if (this.owner == thread || this.owner == null) {
            this.owner = thread;
            notifyAll();
            return true;
        }
        init();
        if (this.rendererOk) {
            return true;
        }
        if (this.owner != null) {
            this.owner.requestExitAndWait();
            return false;
        }
        return false;
    }
}
