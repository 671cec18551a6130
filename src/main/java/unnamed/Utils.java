/*
 * A static table indexed by activity kind. markActivity overwrites a slot, so each slot keeps only
 * the latest time.
 */
package unnamed;

/** When the player last did something of each kind (2: a position was sent), in engine ms. */
public final class Utils {
    public static final int[] lastActivity = new int[8];

    private Utils() {
    }

    public static void markActivity(int kind) {
        // kind must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
        lastActivity[kind] = Downloader.currentTime();
    }
}
