package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;

/** The engine hub and script host from the start command: boot, packet routing, GameCommand, errors. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class EngineTest {
    /**
     * A context of the test's own, read from the loader like the game's: it takes 190 (show the
     * kept chat lines again), which the server never sends, and fails once.
     */
    static final String HOOK = "(layer 99)\n(var seen 0)\n(var failed 0)\n"
            + "(func Packet (packet type) (if (= type 190) (do (set seen (+ seen 1)) 1) 0))\n"
            + "(func Seen () seen)\n"
            + "(func Paint (g) (if (= failed 0) (do (set failed 1) (Missing g))))\n";

    /**
     * Alpha is masked off so colors compare as 0xRRGGBB with WorldTest.near.
     */
    static int pixel(Bitmap frame, int x, int y) {
        return frame.getPixel(x, y) & 0xFFFFFF;
    }

    @Test
    public void bootPacketsCommandsAndErrors() throws Exception {
        // the boot: ui_update (layer 90) covers the screen and game_init's loading bar (layer 95)
        // is painted over it, then the loading steps open the world and hide ui_update; every
        // frame from the launch on is checked, so a short boot is not missed
        DisplayStandIn.await(f -> WorldTest.near(pixel(f, 10, 10), 0x182028)
                && (WorldTest.near(pixel(f, 390, 608), 0x404850) || WorldTest.near(pixel(f, 390, 608), 0x40A0E0)));
        try (AppHost.Running app = AppHost.launch()) {
            // Each wait depends on the one before: the awaited boot frame, then the visible world,
            // after which ui_update must be hidden and the top-left pixel must leave the boot
            // color.
            assertTrue(AppHost.waitFor(60000, () -> DisplayStandIn.seen));
            assertTrue(AppHost.waitFor(60000, () -> Context2.isWorldVisible(true)));
            assertTrue(Context2.find("ui_update").isHidden());
            assertNotNull(Context2.find("game_world"));
            assertTrue(AppHost.waitFor(10000, () -> !WorldTest.near(pixel(DisplayStandIn.lastFrame, 10, 10), 0x182028)));
            // game_init took the server's 120 and handed it to the map
            assertEquals(1180, MapRenderer.layerParams[12]);

            // the overlay keeps lastError: with it off, the paint that records the hook's one error clears it
            GameCanvas.showDebug = true;
            try {
                // a packet reaches a context's handler before the world's
                PacketBuffer q = new PacketBuffer(190);
                // The packet is finished and rewound before dispatch, so the handlers read it from
                // its start.
                q.finish();
                q.rewind();
                ScriptVm hook = AppHost.onMain(() -> {
                    // Saving, showing and dispatching run in one main-thread task, so the hook's
                    // context exists before the packet is routed.
                    GameCanvas.loader.saveFile("test_hook.etf", 0, HOOK.getBytes(StandardCharsets.UTF_8));
                    Context2.show("test_hook");
                    GameState.dispatch(q);
                    return Context2.find("test_hook").getVm();
                });
                // 1 means Packet ran exactly once for the one dispatch.
                assertEquals(1, AppHost.onMain(() -> hook.callByName("Seen", new int[0])).intValue());
                assertTrue(q.handled);

                // GameCommand from Java reaches the player's script, and its answer (10221) comes back
                assertEquals(7, AppHost.onMain(() -> GameState.player.sendCommandForResult(10221, 10007)).intValue());

                // the hook's Paint calls a function that does not exist: the loop reports it and goes on
                assertTrue(AppHost.waitFor(10000, () -> String.valueOf(GameCanvas.lastError).contains("no function Missing")));
                int frames = DisplayStandIn.frames;
                // The count is taken once the error is reported; more than five further frames
                // prove the loop kept painting past it.
                assertTrue(AppHost.waitFor(10000, () -> DisplayStandIn.frames > frames + 5));
            } finally {
                // showDebug is static, so it is turned off here even when an assertion fails.
                GameCanvas.showDebug = false;
            }
        }
    }
}
