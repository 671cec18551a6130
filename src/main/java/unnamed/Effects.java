/*
 * Both methods are static hooks and keep no state here. update has an empty body. reset clears the
 * shake, animation and particle fields held in GameCanvas statics and empties GameState.effects.
 */
package unnamed;

/** The world's effect icons (GameState.effects) and the screen effects GameCanvas runs. */
public final class Effects {
    private Effects() {
    }

    /**
     * Nothing is left to step here: the world's tick, just before, steps the effect icons, and
     * updateGame steps the screen effects.
     */
    public static void update() {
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
