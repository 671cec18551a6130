package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Predicate;

/**
 * Stand-in for the device's display under Robolectric, whose SurfaceView has no Surface to draw on.
 * Every SurfaceView's holder hands out one Surface backed by a 1520x720 Bitmap; a posted frame is
 * copied to {@link #lastFrame}. Install the shadow with @Config(shadows = DisplayStandIn.DisplaySurfaceView.class).
 */
public final class DisplayStandIn {
    public static final int WIDTH = 1520;
    public static final int HEIGHT = 720;
    static final Bitmap buffer = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
    public static volatile Bitmap lastFrame;
    public static volatile int frames;
    /** Set once a frame has passed the check given to {@link #await}. */
    public static volatile boolean seen;
    private static volatile Predicate<Bitmap> awaited;

    private DisplayStandIn() {
    }

    /**
     * Checks every frame posted from now on, on the drawing thread, until one passes: a picture the
     * game shows for a moment is not missed, as it can be between two looks at lastFrame.
     */
    public static void await(Predicate<Bitmap> check) {
        seen = false;
        awaited = check;
    }

    /** The SurfaceView's holder: its Surface is the display buffer. */
    @Implements(SurfaceView.class)
    public static class DisplaySurfaceView extends ShadowSurfaceView {
        private final Holder holder = new Holder();

        @Override
        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The holder's Surface: it draws into the display buffer. */
    static final class DisplaySurface extends Surface {
        @Override
        public boolean isValid() {
            // Always true here, unlike Android's Surface, which reports false once it is released.
            return true;
        }

        @Override
        public Canvas lockHardwareCanvas() {
            return new Canvas(buffer);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return new Canvas(buffer);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            Bitmap frame = buffer.copy(Bitmap.Config.ARGB_8888, false);
            lastFrame = frame;
            Predicate<Bitmap> check = awaited;
            if (check != null && check.test(frame)) {
                awaited = null;
                seen = true;
            }
            frames++;
        }
    }

    static final class Holder implements SurfaceHolder {
        private final Surface surface = new DisplaySurface();
        private final CopyOnWriteArraySet<Callback> callbacks = new CopyOnWriteArraySet<>();

        /**
         * Callbacks are stored but never invoked, so surfaceCreated, surfaceChanged and
         * surfaceDestroyed never fire here, unlike a SurfaceView holder on Android.
         */
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        public boolean isCreating() {
            return false;
        }

        public void setType(int type) {
        }

        public void setFixedSize(int width, int height) {
        }

        public void setSizeFromLayout() {
        }

        public void setFormat(int format) {
        }

        public void setKeepScreenOn(boolean screenOn) {
        }

        public Canvas lockCanvas() {
            return surface.lockCanvas(null);
        }

        public Canvas lockCanvas(Rect dirty) {
            return surface.lockCanvas(dirty);
        }

        public void unlockCanvasAndPost(Canvas canvas) {
            surface.unlockCanvasAndPost(canvas);
        }

        /**
         * Always 1520x720, and setFixedSize is ignored; Android's holder reports the surface's
         * current size instead.
         */
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, WIDTH, HEIGHT);
        }

        public Surface getSurface() {
            return surface;
        }
    }
}
