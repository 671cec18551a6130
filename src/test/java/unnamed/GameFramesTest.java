package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;

/** From the app's start: once the world shows, the game's frames drawn through CanvasPainter reach the display. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = {DisplayStandIn.DisplaySurfaceView.class, DisplayStandIn.DisplaySurface.class})
public class GameFramesTest {
    @Test public void theWorldsFramesAreNonBlank() throws Exception {
        try (AppHost.Running app = AppHost.launch()) {
            assertTrue(AppHost.waitFor(60000, () -> Context2.isWorldVisible(true) && GameCanvas.paintCount > 0));
            int painted = GameCanvas.paintCount, posted = DisplayStandIn.frames;
            assertTrue(AppHost.waitFor(30000, () -> GameCanvas.paintCount > painted + 2 && DisplayStandIn.frames > posted + 2));
            Bitmap frame = DisplayStandIn.lastFrame;
            Set<Integer> colours = new HashSet<>();
            for (int y = 0; y < frame.getHeight(); y += 4)
                for (int x = 0; x < frame.getWidth(); x += 4)
                    colours.add(frame.getPixel(x, y));
            // The map's tiles (stubs/mirror/resources/tiles.png: green 3CAA3C, grey, blue) cover the view,
            // through the map's opaque RGB_565 buffer.
            assertTrue(colours.toString(), colours.size() > 1 && colours.stream().anyMatch(c ->
                    Math.abs(Color.red(c) - 0x3C) < 8 && Math.abs(Color.green(c) - 0xAA) < 8 && Math.abs(Color.blue(c) - 0x3C) < 8));
        }
    }
}
