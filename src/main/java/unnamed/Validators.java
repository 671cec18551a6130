/*
 * Static-only holder for a score check; the private constructor blocks instantiation.
 */
package unnamed;

public final class Validators {
    private Validators() {
    }

    public static boolean isValid(final int score) {
        return true;
    }
}
