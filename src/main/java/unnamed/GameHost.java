package unnamed;

/**
 * A screen that owns a view of its own, which it lets go when it leaves the display.
 */
interface GameHost {
    void detachView();
}
