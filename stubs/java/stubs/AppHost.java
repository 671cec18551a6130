package stubs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.tordetix.android.PipActivity;
import com.tordetix.sanguo.SanguoMIDlet;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowSystemClock;

import androidx.test.platform.app.InstrumentationRegistry;

import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.WebHost;

/**
 * The app's host for the README's start command: Robolectric stands in for the device. It starts the
 * stand-in mirror and game server, builds PipActivity in landscape with its main looper on a thread of
 * its own as on a device, prints what the screen shows and saves frames under target/frames for
 * app.seconds seconds. It creates no game class itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        long seconds = Long.getLong("app.seconds", 60);
        File frames = new File("target/frames");
        frames.mkdirs();
        try (Running app = launch()) {
            long end = System.currentTimeMillis() + seconds * 1000;
            long nextShot = 0;
            int shot = 0;
            String shown = "";
            while (System.currentTimeMillis() < end) {
                String now = onMain(() -> texts(app.activity.mainView));
                if (!now.equals(shown)) {
                    System.out.println("[host] screen: " + now);
                    shown = now;
                }
                if (System.currentTimeMillis() >= nextShot) {
                    File f = new File(frames, "frame-" + shot++ + ".png");
                    onMain(() -> { save(screen(app.activity), f); return null; });
                    nextShot = System.currentTimeMillis() + 5000;
                }
                Thread.sleep(100);
            }
        }
    }

    /** The stand-in mirror and game server on the app's settings' ports, and the app started on them. */
    public static final class Running implements AutoCloseable {
        public final HttpServer mirror;
        public final GameServer server;
        public ActivityController<PipActivity> controller;
        public PipActivity activity;
        /** The texts of the first screen the activity puts up, read as it is added: the sync thread changes them soon after. */
        public String firstScreen;

        Running() throws Exception {
            mirror = MirrorServer.start(new File("stubs/mirror"), 8731);
            server = GameServer.start(8732, 8733, new File("stubs/gameserver/files"));
        }

        @Override
        public void close() throws java.io.IOException {
            server.close();
            mirror.stop(0);
        }
    }

    /** Starts the stand-ins, then builds PipActivity as the launcher does (the class needs INSTRUMENTATION_TEST looper mode). */
    public static Running launch() throws Exception {
        return launch(PipActivity.class);
    }

    /** The same with a PipActivity that differs only in what the device gives it (its assets, say). */
    public static Running launch(Class<? extends PipActivity> launcher) throws Exception {
        Running app = new Running();
        app.controller = onMain(() -> {
            ActivityController<PipActivity> c = (ActivityController<PipActivity>) (ActivityController<?>) Robolectric.buildActivity(launcher).setup();
            c.get().mainView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                @Override public void onChildViewAdded(View parent, View child) {
                    if (app.firstScreen == null) app.firstScreen = texts(child);
                }

                @Override public void onChildViewRemoved(View parent, View child) {
                }
            });
            return c;
        });
        app.activity = app.controller.get();
        return app;
    }

    /** Launches, then waits until this activity hosts the running game (an earlier launch in the JVM leaves its game behind). */
    public static Running launchGame() throws Exception {
        Running app = launch();
        assertTrue("game running", waitFor(60000, () -> GameState.player != null
                && SanguoMIDlet.engine != null && SanguoMIDlet.engine.getCurrent() instanceof GameCanvas
                && WebHost.wHost.getActivity() == app.activity && WebHost.defaultActivity == app.activity
                && app.activity.mainView.getChildAt(0) instanceof android.view.SurfaceView));
        return app;
    }

    private static final long started = System.nanoTime();

    /**
     * Runs on the app's main thread and answers what it gives. First it moves the device's clock
     * (SystemClock, which Robolectric holds still) on to the real time gone by, as a device's runs.
     */
    public static <T> T onMain(java.util.concurrent.Callable<T> job) {
        Object[] out = new Object[1];
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            long behind = (System.nanoTime() - started) / 1000000 - SystemClock.uptimeMillis();
            if (behind > 0) ShadowSystemClock.advanceBy(Duration.ofMillis(behind));
            try {
                out[0] = job.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** Waits up to ms for the condition, checked on the main thread; false when it never held. */
    public static boolean waitFor(long ms, java.util.concurrent.Callable<Boolean> condition) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (onMain(condition)) return true;
            Thread.sleep(50);
        }
        return false;
    }

    public static Bitmap screen(PipActivity activity) {
        // As on Android, View.draw leaves out what a SurfaceView's surface shows, so when the
        // game's SurfaceView is the only child, the posted frame stands in for the screen.
        if (DisplayStandIn.lastFrame != null && activity.mainView.getChildCount() == 1
                && activity.mainView.getChildAt(0) instanceof android.view.SurfaceView) {
            return DisplayStandIn.lastFrame;
        }
        View root = activity.mainView;
        Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        return b;
    }

    /** Every view of the type in the tree, added to out. */
    public static <T extends View> java.util.List<T> find(View v, Class<T> type, java.util.List<T> out) {
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) find(((ViewGroup) v).getChildAt(i), type, out);
        }
        return out;
    }

    public static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + " | ";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    static void save(Bitmap b, File f) {
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }
}
