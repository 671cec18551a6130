/*
 * Declares a source that reports a version byte and a count and accepts animations registered by
 * name.
 */
package unnamed;

public interface AnimSource {
    byte getVersion();

    int getCount();

    void registerAnim(String name, Animation anim);
}
