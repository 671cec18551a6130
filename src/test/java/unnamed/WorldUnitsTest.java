package unnamed;

import static org.junit.Assert.*;
import static unnamed.WorldTest.*;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import stubs.AppHost;
import stubs.DisplayStandIn;

/**
 * The world's other units, targeting, HUD, exits and server files from the start command (the
 * stand-in server drives a player 9001 and an NPC 9002 round the player; 9003 comes and goes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(qualifiers = "w1520dp-h720dp-land-mdpi", shadows = DisplayStandIn.DisplaySurfaceView.class)
public class WorldUnitsTest {
    @Test
    public void unitsTargetsHudExitsAndFiles() throws Exception {
        File file = new File("stubs/gameserver/files/test_content.bin");
        byte[] content = new byte[10000];
        new Random(7).nextBytes(content);
        Files.write(file.toPath(), content);
        // HUD: the chat line the server sends once the client has loaded reaches the panel's
        // chat box through MessageCenter and is drawn (yellow) until it scrolls away some thirty
        // frames later: every frame from the launch on is checked
        DisplayStandIn.await(f -> Context2.isWorldVisible(true) && yellowPixels(f) > 20);
        try (AppHost.Running app = AppHost.launch()) {
            assertTrue(AppHost.waitFor(60000, () -> Context2.isWorldVisible(true)));
            // seen confirms that the frame check above passed.
            assertTrue(AppHost.waitFor(20000, () -> DisplayStandIn.seen));
            // a text bubble as a script adds it is drawn where it was put
            main(() -> GameState.panel.addTextBubble("Bubble", 1000, 300, 0, 20, 0, 0, 0x00FFFF, 0, 500));
            // The scan covers x 990..1199 and y 290..359, around the 1000 and 300 passed to
            // addTextBubble. It reads frame pixels without the view scaling mapPixel applies, and
            // more than 10 cyan matches are required.
            assertTrue(AppHost.waitFor(10000, () -> {
                int n = 0;
                for (int y = 290; y < 360; y++) {
                    for (int x = 990; x < 1200; x++) n += near(DisplayStandIn.lastFrame.getPixel(x, y), 0x00FFFF) ? 1 : 0;
                }
                return n > 10;
            }));
            // the server's units appear (194), move (195), come and leave (193)
            assertTrue(AppHost.waitFor(20000, () -> GameState.getPlayerById(9001) != null && GameState.getSpriteById(9002) != null));
            // A snapshot of the NPC's position; the next wait passes once either coordinate
            // differs.
            int[] first = main(() -> GameState.getSpriteById(9002).getPosition());
            assertTrue(AppHost.waitFor(10000, () -> !Arrays.equals(first, GameState.getSpriteById(9002).getPosition())));
            // The two waits are ordered: 9003 must first appear, then be gone, each within 30 s.
            assertTrue(AppHost.waitFor(30000, () -> GameState.getPlayerById(9003) != null));
            assertTrue(AppHost.waitFor(30000, () -> GameState.getPlayerById(9003) == null));
            // the NPC is drawn on the frame where it stands
            assertTrue(AppHost.waitFor(10000, () -> {
                Unit u = GameState.getSpriteById(9002);
                // The NPC is looked up afresh on each poll and sampled 16 px above its position,
                // so a move between polls does not matter.
                return near(mapPixel(u.state.getPosX(), u.state.getPosY() - 16), UNIT);
            }));

            // targeting: the nearest first, then cycling through the rest and back
            Unit[] picked = main(() -> {
                // Three reads: the nearest target, one refresh later, and two refreshes later. The
                // asserts expect two distinct targets and a return to the first after two
                // refreshes, which is a cycle of two.
                AutoTargetUnit p = GameState.player;
                p.selectNearestTarget();
                Unit a = p.getTarget();
                p.refreshTarget();
                Unit b = p.getTarget();
                p.refreshTarget();
                return new Unit[] {a, b, p.getTarget()};
            });
            assertNotNull(picked[0]);
            assertNotNull(picked[1]);
            assertNotSame(picked[0], picked[1]);
            assertSame(picked[0], picked[2]);
            // the attack key sends the target's command
            Unit target = picked[0];
            // A press and a release of -5. The server log must then show message 116 for player 1
            // naming the target's index.
            keys(true, -5);
            keys(false, -5);
            assertTrue(AppHost.waitFor(10000, () -> logHas(app, "recv 116 player=1 unit=" + target.getIndex())));

            // the map's exit stands where its data puts it, with its VM, and is drawn
            ExitMenuItem exit = main(() -> (ExitMenuItem) GameState.sprites.elementAt(0));
            assertEquals(99, exit.getType());
            assertNotNull(exit.scriptVm);
            assertArrayEquals(new int[] {1440, 160}, new int[] {exit.state.getPosX(), exit.state.getPosY()});
            // Moving the player to 1300,300 brings the exit at 1440,160 into view; the pixel 10 px
            // above it is checked against UNIT.
            main(() -> { GameState.player.state.setPosition(1300, 300); return null; });
            assertTrue(AppHost.waitFor(10000, () -> near(mapPixel(1440, 150), UNIT)));

            // a content file asked for (2381) arrives in chunks (2382) and is kept
            main(() -> { GameUtil.requestFile("test_content.bin"); return null; });
            assertTrue(AppHost.waitFor(20000, () -> Arrays.equals(content, GameCanvas.loader.loadData("test_content.bin"))));
            assertTrue(logHas(app, "sent 2382 test_content.bin 10000 bytes"));

            // other players time out as GameConfig sets
            NetPlayer other = main(() -> GameState.getPlayerById(9001));
            // playerTimeout is static, so the old value is put back in finally for later tests in
            // the JVM.
            long timeout = GameConfig.playerTimeout;
            GameConfig.playerTimeout = 200;
            try {
                // With a 200 timeout, 9001 must drop out of GameState.objects within 10 s.
                assertTrue(AppHost.waitFor(10000, () -> !GameState.objects.contains(other)));
            } finally {
                GameConfig.playerTimeout = timeout;
            }
        } finally {
            file.delete();
        }
    }

    @Test
    public void nearbyPickTapRulesAndProjectiles() throws Exception {
        // launchGame also waits until this activity hosts the running game, since an earlier
        // launch may leave its game behind.
        try (AppHost.Running app = AppHost.launchGame()) {
            assertTrue(AppHost.waitFor(60000, () -> Context2.isWorldVisible(true)));
            // the nearby pick takes a live friendly NPC in range, and none when that NPC is dead
            // (an earlier launch in this JVM leaves its world behind: the units are looked up on
            // each try, and the player is put by the NPC, which the server then walks round it)
            NpcActor[] found = new NpcActor[1];
            // Each try reads both units anew, moves the player onto the NPC when it is more than
            // 160 away, and clears aggressive before asking. This runs for up to 30 s while the
            // server keeps moving the NPC.
            assertTrue(AppHost.waitFor(30000, () -> {
                found[0] = GameState.getSpriteById(9002);
                if (found[0] == null || GameState.getPlayerById(9001) == null) return false;
                SpriteManager p = GameState.player.state;
                if (GameUtil.distance(p.getPosX(), p.getPosY(), found[0].state.getPosX(), found[0].state.getPosY()) > 160) {
                    p.setPosition(found[0].state.getPosX(), found[0].state.getPosY());
                }
                found[0].aggressive = false;
                return GameState.view.findFirstNearbyUnit() == found[0];
            }));
            NpcActor npc = found[0];
            NetPlayer other = main(() -> GameState.getPlayerById(9001));
            // dead is set only for this one call and reset in finally, so the NPC is live again
            // afterwards. aggressive stays false, so only dead decides the empty result.
            assertNull(main(() -> {
                npc.aggressive = false;
                npc.dead = true;
                try {
                    return GameState.view.findFirstNearbyUnit();
                } finally {
                    npc.dead = false;
                }
            }));

            // a tap on the NPC with another faction's player just behind it, both within the
            // selection threshold, picks the player
            int[] picked = main(() -> {
                // The threshold and other's team are saved and put back in finally. npc_data is
                // set to {0, 0} and left that way.
                int threshold = GameUtil.getGlobalInt("SELECT_SPRITE_FRESHHOLD");
                int team = other.team;
                GameUtil.setGlobalInt("SELECT_SPRITE_FRESHHOLD", 20);
                other.team = GameState.player.team + 1;
                npc.setAttribute("npc_data", new int[] {0, 0});
                try {
                    // The NPC goes 160 px to the right of the player, at the same height.
                    int x = GameState.player.state.getPosX() + 160, y = GameState.player.state.getPosY();
                    npc.state.setPosition(x, y);
                    int[] box = npc.getHitbox();
                    // The hitbox is read as x, y, width, height, the order pointInRect takes, and
                    // the tap point is its centre. For example, {1000, 280, 32, 48} gives 1016,
                    // 304.
                    int tx = box[0] + box[2] / 2, ty = box[1] + box[3] / 2;
                    // other is put 10 px from the NPC's position on the side away from the tap
                    // point, so the NPC stays the nearer of the two.
                    other.state.setPosition(tx < x ? x + 10 : x - 10, y);
                    // pickObjectAt takes view coordinates, scaled from the frame as for the tap in
                    // WorldTest.
                    int[] pick = SceneRenderer.pickObjectAt((tx - GameState.scrollX) * GameCanvas.viewWidth / GameCanvas.frameWidth,
                            (ty - GameState.scrollY) * GameCanvas.viewWidth / GameCanvas.frameWidth);
                    box = other.getHitbox();
                    // Returns the picked index, the NPC's and other's distances to the tap, and 1
                    // when the tap lies inside other's hitbox. The assert wants the NPC nearer,
                    // yet other picked.
                    return new int[] {pick[0], GameUtil.distance(x, y, tx, ty), GameUtil.distance(other.state.getPosX(), y, tx, ty),
                            GameUtil.pointInRect(box[0], box[1], box[2], box[3], tx, ty) ? 1 : 0};
                } finally {
                    GameUtil.setGlobalInt("SELECT_SPRITE_FRESHHOLD", threshold);
                    other.team = team;
                }
            });
            assertTrue(Arrays.toString(picked), picked[1] < picked[2] && picked[3] == 1);
            assertEquals(other.getIndex(), picked[0]);

            // projectiles on screen beyond the draw list's spare entries still fit in it
            main(() -> {
                // 300 shots at the player's spot put more projectiles on screen than the draw list
                // keeps spare; update must still run without throwing.
                for (int i = 0; i < 300; i++) {
                    NpcActor shot = new NpcActor(5, 0, 0);
                    shot.state.setPosition(GameState.player.state.getPosX(), GameState.player.state.getPosY());
                    GameState.projectiles.addElement(shot);
                }
                try {
                    // The finally clears the shots and redraws, so the world is back to normal
                    // even when update throws.
                    GameState.view.update(GameState.scrollX, GameState.scrollY);
                } finally {
                    GameState.projectiles.removeAllElements();
                    GameState.view.update(GameState.scrollX, GameState.scrollY);
                }
                return null;
            });
        }
    }

    static int yellowPixels(Bitmap f) {
        // Samples only the left half of the frame, with w (half the width) also used as the row
        // stride of px, and only every second row and column. On a 1520 px frame that is columns
        // 0, 2, ..., 758 of rows 0, 2, and so on.
        int w = f.getWidth() / 2;
        int[] px = new int[w * f.getHeight()];
        f.getPixels(px, 0, w, 0, 0, w, f.getHeight());
        int n = 0;
        for (int y = 0; y < f.getHeight(); y += 2) {
            for (int x = 0; x < w; x += 2) {
                int c = px[y * w + x];
                // Yellow means red and green above 200 and blue below 90. 0xFFFF00 counts, while
                // 0xFFFF80 and 0xC8C800 (200 is not above 200) do not.
                if ((c >> 16 & 255) > 200 && (c >> 8 & 255) > 200 && (c & 255) < 90) n++;
            }
        }
        return n;
    }
}
