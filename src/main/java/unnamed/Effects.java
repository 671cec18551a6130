package unnamed;

import java.util.Enumeration;

/** The world's effect icons (GameState.effects) and the screen effects GameCanvas runs. */
public final class Effects {
    private Effects() {
    }

    /** Steps every effect icon once per world tick. */
    public static void update() {
        for (Enumeration e = GameState.effects.elements(); e.hasMoreElements(); ) {
            ((IconItem) e.nextElement()).tick();
        }
    }

    /** Ends running shakes, view animations and particles, and drops the effect icons. */
    public static void reset() {
        GameCanvas.shaking = false;
        GameCanvas.shakeBuffer = null;
        GameCanvas.animating = false;
        GameCanvas.animFrames = null;
        GameCanvas.particles = null;
        GameState.effects.clear();
    }
}
