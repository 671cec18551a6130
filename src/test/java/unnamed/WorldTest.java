package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;

/**
 * Entering and walking the world from the start command (placeholder map: 32 px tiles, wall border, a wall at x 640..672
 * for y 160..640, a pond, an exit at 1440,160; spawn 320,320): checked on frames, game state and
 * the stand-in server's log.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class WorldTest {
    /**
     * Plain 0xRRGGBB values without alpha, matching mapPixel's 24-bit mask; they are only ever
     * compared through near.
     */
    static final int GROUND = 0x3CAA3C, WALL = 0x808080, UNIT = 0xF08C14;

    static <T> T main(Callable<T> c) {
        return AppHost.onMain(c);
    }

    /** Frames are 16-bit (RGB565): colours match within a few steps per channel. */
    static boolean near(int a, int b) {
        // Looks at bits 0-7, 8-15 and 16-23 (blue, green, red) and ignores alpha. For example,
        // 0x3CAA3C against 0x38A83C differs by 4, 2 and 0 in red, green and blue, so it matches,
        // while a 9-step gap in any one channel fails.
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > 8) return false;
        }
        return true;
    }

    static int x() { return main(() -> GameState.player.state.getPosX()); }
    static int y() { return main(() -> GameState.player.state.getPosY()); }

    /** The colour the last frame shows at a map point (frame coordinates scaled to the view), -1 off screen. */
    static int mapPixel(int wx, int wy) {
        // Subtracts the drawn origin (drawX, drawY), then scales by viewWidth/frameWidth,
        // multiplying before dividing. With drawX 0 and viewWidth twice frameWidth, map x 320
        // would land on column 640. Both axes use the width ratio.
        int[] at = main(() -> new int[] {(wx - GameState.drawX) * GameCanvas.viewWidth / GameCanvas.frameWidth,
                (wy - GameState.drawY) * GameCanvas.viewWidth / GameCanvas.frameWidth});
        Bitmap f = DisplayStandIn.lastFrame;
        // A -1 reads as white (255 per channel) in near, so an off-screen point fails against
        // GROUND, WALL and UNIT instead of throwing from getPixel.
        return at[0] < 0 || at[1] < 0 || at[0] >= f.getWidth() || at[1] >= f.getHeight() ? -1 : f.getPixel(at[0], at[1]) & 0xFFFFFF;
    }

    /**
     * Counts lines that contain part anywhere in them. Iteration holds the log's own monitor.
     */
    static int count(AppHost.Running app, String part) {
        synchronized (app.server.log) {
            int n = 0;
            for (String line : app.server.log) if (line.contains(part)) n++;
            return n;
        }
    }

    static boolean logHas(AppHost.Running app, String part) {
        return count(app, part) > 0;
    }

    /** The largest x of the position packets (105) the server got. */
    static int sentX(AppHost.Running app) {
        int max = -1;
        // Captures the x field of every matching line, whatever the player id; -1 means no such
        // packet has been logged yet.
        java.util.regex.Pattern p = java.util.regex.Pattern.compile("recv 105 position player=\\d+ x=(\\d+)");
        synchronized (app.server.log) {
            for (String line : app.server.log) {
                java.util.regex.Matcher m = p.matcher(line);
                if (m.find()) max = Math.max(max, Integer.parseInt(m.group(1)));
            }
        }
        return max;
    }

    /** Waits until the value stops changing for a second. */
    static int settle(Callable<Integer> v) throws Exception {
        // Samples once a second and returns the first value equal to the one before it. For
        // example, readings 500, 560, 590, 590 return 590 after three seconds. After 60 changing
        // readings it returns the latest anyway, so callers still check the range.
        int last = v.call();
        for (int i = 0; i < 60; i++) {
            Thread.sleep(1000);
            int now = v.call();
            if (now == last) return now;
            last = now;
        }
        return last;
    }

    static void keys(boolean down, int... codes) {
        main(() -> {
            // All codes go into one main-thread job, in the order given; releasing uses the same
            // path.
            for (int c : codes) { if (down) Downloader.keyPressed(c); else Downloader.keyReleased(c); }
            return null;
        });
    }

    @Test
    public void enterWalkAndTap() throws Exception {
        try (AppHost.Running app = AppHost.launch()) {
            // Both the world and the minimap must be up before the spawn checks, waiting up to 60
            // s.
            assertTrue(AppHost.waitFor(60000, () -> Context2.isWorldVisible(true) && MapRenderer.showMinimap));
            // the player at the spawn point, drawn on the map; ground and wall as the map has them
            assertEquals(320, x());
            assertEquals(320, y());
            // Polled because the unit need not be drawn on the first visible frame; the point
            // sampled is 15 px above the position.
            assertTrue(AppHost.waitFor(10000, () -> near(mapPixel(320, 305), UNIT)));
            // (100,500) lies on open ground, and (656,400) lies in the middle of the wall column x
            // 640..672, y 160..640.
            assertTrue(near(GROUND, mapPixel(100, 500)));
            assertTrue(near(WALL, mapPixel(656, 400)));
            // the minimap with its signal bar in one of the four signal colours
            int bar = main(() -> {
                // Builds a frame point from layerParams entries 12, 13 and 15 and the minimap
                // size, then scales it to the view as mapPixel does. The test only needs that
                // pixel to match one of the colours in entries 16..19.
                int[] size = GameState.view.getMinimapSize();
                int[] p = MapRenderer.layerParams;
                int fx = p[12] - size[0] / 2, fy = p[13] + size[1] - 2 + p[15] / 2;
                return DisplayStandIn.lastFrame.getPixel(fx * GameCanvas.viewWidth / GameCanvas.frameWidth,
                        fy * GameCanvas.viewWidth / GameCanvas.frameWidth) & 0xFFFFFF;
            });
            // The end index of copyOfRange is exclusive, so this takes entries 16, 17, 18 and 19.
            int[] signal = main(() -> Arrays.copyOfRange(MapRenderer.layerParams, 16, 20));
            assertTrue(Integer.toHexString(bar), Arrays.stream(signal).anyMatch(c -> near(c, bar)));

            // keys: right walks +x up to the wall and no further; right+down slides down along it
            keys(true, -4);
            // Both bounds are exclusive: the stop must be past 560 but short of the wall face at
            // 640. settle means the player has not moved for a full second.
            int stopped = settle(WorldTest::x);
            assertTrue("stopped at " + stopped, stopped > 560 && stopped < 640);
            // Right stays held while down is added.
            keys(true, -2);
            // A y above 360 is 40 px below the spawn line. x is read straight after, before the
            // keys are released, so it records where the slide left the player.
            boolean slid = AppHost.waitFor(10000, () -> GameState.player.state.getPosY() > 360);
            int slidX = x();
            keys(false, -4, -2);
            assertTrue(slid);
            assertTrue("at " + slidX, slidX < 640);
            // The client must also have reported a position with x at least 560 to the server.
            assertTrue(AppHost.waitFor(10000, () -> sentX(app) >= 560));

            // the joystick steers: the held key only says a direction is active, the stick says which
            int jy = settle(WorldTest::y);
            int jx = x();
            // jy was settled before this step, so any y change must come from the stick. With the
            // stick pushed left and no vertical part, x must fall by more than 40 while y stays
            // exactly at jy.
            main(() -> {
                Downloader.joystickActive = true;
                Downloader.joystickX = -1.0;
                Downloader.joystickY = 0.0;
                Downloader.keyPressed(-1);
                return null;
            });
            assertTrue(AppHost.waitFor(10000, () -> GameState.player.state.getPosX() < jx - 40));
            main(() -> { Downloader.keyReleased(-1); Downloader.joystickActive = false; return null; });
            assertEquals(jy, y());

            // a tap beyond the wall: the path goes round its end, and the player gets there; the
            // waypoints are read on the first frame that has them, before walking uses them up
            int tx = 800, ty = 400;
            String[] path = new String[1];
            // Registered before the tap, this check runs on the drawing thread for each posted
            // frame. It copies the waypoints as text, each short[] printed as [x, y], on the first
            // frame with an active path.
            DisplayStandIn.await(f -> {
                if (!GameState.player.pathActive) return false;
                StringBuilder b = new StringBuilder();
                for (Object o : GameState.player.waypoints) b.append(Arrays.toString((short[]) o));
                path[0] = b.toString();
                return true;
            });
            main(() -> {
                // The tap maps through scrollX and scrollY, unlike mapPixel's drawX and drawY.
                // Press and release go to the same view point.
                int sx = (tx - GameState.scrollX) * GameCanvas.viewWidth / GameCanvas.frameWidth;
                int sy = (ty - GameState.scrollY) * GameCanvas.viewWidth / GameCanvas.frameWidth;
                GameCanvas.instance.onPointerPress(sx, sy);
                GameCanvas.instance.onPointerRelease(sx, sy);
                return null;
            });
            // seen turns true only after the check above stored the path, so path[0] is filled
            // once this passes.
            assertTrue(AppHost.waitFor(10000, () -> DisplayStandIn.seen));
            boolean round = false;
            // Splitting on ] gives pieces like "[656, 150", whose text after ", " is the y; the
            // length check skips pieces too short to hold a pair. A y below 176 or above 624 is 16
            // px clear of the wall's ends at 160 and 640, so one such waypoint shows the route
            // goes round; "[656, 150" gives 150 and sets round.
            for (String p : path[0].split("\\]")) {
                if (p.length() > 1) { int y = Integer.parseInt(p.substring(p.indexOf(", ") + 2)); round |= y < 176 || y > 624; }
            }
            assertTrue(path[0], round);
            // Arrival allows 24 px on each axis around 800,400 and up to 30 s for the detour.
            assertTrue(AppHost.waitFor(30000, () -> Math.abs(GameState.player.state.getPosX() - tx) < 24
                    && Math.abs(GameState.player.state.getPosY() - ty) < 24));
            // an unreachable spot (inside the wall border) starts no path
            assertFalse(main(() -> GameState.player.moveToward(0, 8, 8, -1, null, false)));
        }
    }
}
