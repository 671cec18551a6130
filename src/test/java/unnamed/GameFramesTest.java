package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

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

/** From the app's start: the game's frames, drawn through CanvasPainter, reach the display with content. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = {DisplayStandIn.DisplaySurfaceView.class, DisplayStandIn.DisplaySurface.class})
public class GameFramesTest {
    @Test public void theGameDrawsNonBlankFrames() throws Exception {
        try (AppHost.Running app = AppHost.launch()) {
            assertTrue(AppHost.waitFor(60000, () -> GameState.player != null));
            int seen = DisplayStandIn.frames;
            assertTrue(AppHost.waitFor(30000, () -> DisplayStandIn.frames > seen + 2));
            Bitmap frame = DisplayStandIn.lastFrame;
            Set<Integer> colours = new HashSet<>();
            for (int y = 0; y < frame.getHeight(); y += 4)
                for (int x = 0; x < frame.getWidth(); x += 4)
                    colours.add(frame.getPixel(x, y));
            System.out.println("[test] colours " + colours.size());
            assertTrue("colours: " + colours.size(), colours.size() > 8);
        }
    }
}
