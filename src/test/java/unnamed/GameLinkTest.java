package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;

/** The game's link to the stand-in server over socket:// (the MCG-MAY-CHU setting), from the app's start. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class GameLinkTest {
    @Test public void pingsAndPacketsBothWaysThenALostLinkResetsAndReconnects() throws Exception {
        // Taken just before launch; the corrected game clock should later match the milliseconds
        // elapsed since this moment, within 1.5 s.
        long serverStart = System.currentTimeMillis();
        try (AppHost.Running app = AppHost.launch()) {
            assertTrue(AppHost.waitFor(60000, () -> GameState.player != null && GameState.view != null));
            // The game's ping (101 with the player id) arrives framed; its 102 reply sets the server
            // clock, here put ten minutes off first and a ping asked for at once.
            assertTrue(AppHost.waitFor(30000, () -> WorldTest.logHas(app, "recv 101 ping client=1")));
            // Game state is changed on the main thread, where the game itself runs; zeroing
            // lastPingTime makes the next ping due at once.
            AppHost.onMain(() -> {
                Downloader.setServerTime(-600000);
                Downloader.game.lastPingTime = 0;
                return null;
            });
            // Passes only once a fresh 102 reply has replaced the -600000 offset; with that offset
            // still in place the gap would be near 600000 ms, far over 1500.
            assertTrue(AppHost.waitFor(10000, () ->
                    Math.abs(Downloader.currentTicks() - (System.currentTimeMillis() - serverStart)) < 1500));
            // The server's units (194/195) reach the game's handlers through the inbox.
            assertTrue(AppHost.waitFor(20000, () -> GameState.getPlayerById(9001) != null));

            // The server drops the link: the receiver's reset closes it, the game resets and connects again.
            PacketLink first = Downloader.connection;
            // The first link is kept so the check below can tell a reconnect from the same object.
            app.server.dropClients();
            // Two " connected" log lines mean the first link plus the one opened after the reset.
            assertTrue(AppHost.waitFor(30000, () -> WorldTest.count(app, " connected") == 2));
            assertTrue(AppHost.waitFor(30000, () -> Downloader.connection != null && Downloader.connection != first));
            // The dropped link's socket field is cleared by the reset rather than kept.
            assertNull(first.connection);
        }
    }
}
