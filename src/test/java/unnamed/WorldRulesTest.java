/*
 * Checks world-state rules in GameState and its helper classes with a stub loader in place.
 * world() swaps GameCanvas.loader for one where every .etf script is a single GameCommand that
 * returns 0 and no other file exists. It then builds GameState and a player so that units can be
 * added. The remaining tests cover the marquee panel, hashed triple keys, weighted tile choice,
 * timed moves and real-time timers without running a full game.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * World rules checked on the world classes alone: every context's script is one GameCommand that
 * answers 0, and no other game file is there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldRulesTest {
    static void world() {
        GameCanvas.loader = new ImagePool() {
            @Override
            public byte[] loadData(String name) {
                // Any file that is not a script reads as null, so nothing under test can rely on
                // real assets.
                return name.endsWith(".etf") ? "(func GameCommand (o c a) 0)".getBytes() : null;
            }
        };
        new GameState();
        GameState.player = AutoTargetUnit.create(1, "p");
    }

    static NpcActor unit(int type, int count, int index) {
        NpcActor u = new NpcActor(type, count, index);
        // Each unit gets its own VM made from the game_npc context, whose script is the stub
        // GameCommand.
        u.scriptVm = Context2.get("game_npc").create();
        return u;
    }

    @Test
    public void removedAndResetUnitsLeaveTheWorldLists() {
        world();
        // two players share a key; a deferred NPC that is done leaves with its own key
        GameState.addObject(unit(1, 7, 10));
        GameState.addObject(unit(1, 7, 11));
        NpcActor npc = unit(5, 3, 30);
        GameState.addObject(npc);
        GameState.addDeferred(npc);
        // removeFinished drops the finished deferred NPC both from the object list and from the
        // key table.
        GameState.removeFinished();
        assertFalse(GameState.objects.contains(npc));
        assertNull(GameState.getByKey(5, 3));
        // reset leaves no unit deferred or ticking for the next world
        GameState.addDeferred(unit(5, 4, 40));
        GameState.tickObjects.addElement(unit(5, 5, 50));
        // reset must empty both the deferred and the ticking lists, so that no unit from this
        // world gets updated in the next one.
        GameState.reset();
        assertTrue(GameState.deferredObjects.isEmpty());
        assertTrue(GameState.tickObjects.isEmpty());
    }

    @Test
    public void mainMarqueeKeepsItsHistoryAndCountdownsLeaveTheDrawLoop() throws Exception {
        world();
        SceneRenderer panel = GameState.panel;
        panel.addPanel(0, 100, 200, 20, 0, 0, 0);
        int main = panel.addSprite(0, 80, 200, 20, 0, 0, 0, (byte) 12);
        panel.appendTextToMain(main, "Hello", 0xFFFFFF, 1);
        // Text sent to the main sprite goes into the main history only.
        assertEquals(1, panel.getMainHistory().size());
        assertEquals(0, panel.getSubHistory().size());

        // a countdown at zero (its timer is gone) takes itself out while drawn; the fill after it
        // is still drawn
        panel.addTileSheet(new TileSet(GraphicsLayerTest.png(1, 1, 0xFF000000)));
        panel.addNumberItem(0, 0, 0, 0, 0, 0, -1, 0);
        panel.addLineFill(0, 0xFF0000, 10, 10, 5, 5);
        Bitmap frame = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        panel.draw(new CanvasPainter(frame), 0, 0, 100);
        // A red pixel at 12,12 shows that the fill queued after the countdown was still drawn.
        // Alpha is masked off because the colour was given without it.
        assertEquals(0xFF0000, frame.getPixel(12, 12) & 0xFFFFFF);
    }

    @Test
    public void equalTripleKeysFindTheSameEntry() {
        Hashtable table = new Hashtable();
        // A new key with equal fields must hash and compare equal to the stored one, or the lookup
        // fails.
        table.put(key(1, 2, 3), "v");
        assertEquals("v", table.get(key(1, 2, 3)));
    }

    static TripleKey key(int x, int y, int z) {
        TripleKey k = new TripleKey();
        k.xk = x;
        k.yk = y;
        k.zk = z;
        return k;
    }

    @Test
    public void weightedTileDrawReachesEveryWeightedTile() throws Exception {
        byte[] png = GraphicsLayerTest.png(1, 1, 0xFF000000);
        BinaryResource set = new BinaryResource(Arrays.copyOf(png, png.length + 4));
        // kind 1: tile 0 weighs nothing, tiles 1 and 2 weigh one each
        set.kinds = new short[] {1, 1, 1};
        set.weights = new short[] {0, 1, 1};
        set.groupByKind();
        int[] seen = new int[3];
        LinearRandom random = new LinearRandom(7);
        for (int i = 0; i < 200; i++) {
            // Two hundred draws from a seeded LinearRandom: tile 0 has weight 0 and must never
            // come up, while the two equal weights each need more than 50 hits.
            seen[set.choose(random, 7)[0]]++;
        }
        assertEquals(0, seen[0]);
        assertTrue(Arrays.toString(seen), seen[1] > 50 && seen[2] > 50);
    }

    @Test
    public void timedMovesKeepToTheirLoweredSpeed() {
        NpcActor u = new NpcActor(5, 1, 1);
        u.visible = true;
        SpriteManager sprite = u.state;
        MoveState move = sprite.state;
        move.target = u;
        // speed 100 lowered by half: 100 units take 2000 ms, so after 1500 ms the unit is at 75
        sprite.accel = -50;
        move.endX = 100;
        move.speed = 100;
        move.begin();
        // begin sets the finish time from the distance and the lowered speed: 100 / (100 - 50) s =
        // 2000 ms.
        assertEquals(2000, move.finishTick - move.startTick);
        // Moving both ticks back by 1500 puts the move 1500 ms in, so step places the unit at 1500
        // / 2000 of 100 = 75. The upper bound of 80 allows for time that passes while the test
        // runs.
        move.startTick -= 1500;
        move.finishTick -= 1500;
        move.step();
        assertTrue("at " + sprite.posX, sprite.posX >= 75 && sprite.posX < 80);
        // a speed that the lowering takes below one unit per second begins at once
        move.speed = 1;
        move.begin();
        assertEquals(move.startTick, move.finishTick);
    }

    @Test
    public void realTimeTimerWithNegativeDurationCountsDown() {
        int id = Timers.createAt((int) GameUtil.now(), -5000);
        assertTrue(Timers.getRemaining(id) > 4000);
        // update must not end a real-time timer that has a negative duration, so more than 4000 ms
        // still remain afterwards.
        Timers.update();
        assertTrue(Timers.getRemaining(id) > 4000);
    }
}
