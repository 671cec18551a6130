/*
 * Holds one mutable static setting; the class cannot be instantiated.
 */
package unnamed;

/** Game-wide settings the world reads. */
public final class GameConfig {
    /** Milliseconds without an update after which another player is dropped from view. */
    public static long playerTimeout = 30000L;

    private GameConfig() {
    }
}
