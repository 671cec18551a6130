/*
 * Keeps two static caches keyed by name: parsed animations and registered tile sets. They can
 * arrive in either order. applyFeature fills a newly parsed animation with every set already
 * registered, and register fills every cached animation with a newly registered set, so whichever
 * comes second completes the pairing. reset empties both.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Named unit features: animations (*.ctn files) shared by every unit that shows them, with
 * their images filled in from the tile sets registered under the image names.
 */
public final class Features {
    static final Hashtable animations = new Hashtable();
    static final Hashtable images = new Hashtable();

    private Features() {
    }

    /** Gives the unit the feature's animation; reload reads the file again. */
    public static void applyFeature(Unit unit, String name, boolean reload) {
        // reload skips the cache, and the fresh parse then replaces the cached entry for that
        // name.
        Animation anim = reload ? null : (Animation) animations.get(name);
        if (anim == null) {
            byte[] data = GameCanvas.loader.loadData(name.endsWith(".ctn") ? name : name + ".ctn");
            if (data == null) {
                // A missing file leaves the unit without this feature and caches nothing.
                return;
            }
            anim = new Animation(null, data);
            for (Enumeration e = images.keys(); e.hasMoreElements(); ) {
                String image = (String) e.nextElement();
                fill(anim, image, (TileSet) images.get(image));
            }
            animations.put(name, anim);
        }
        unit.registerAnim(name, anim);
    }

    /** A tile set loaded for the game; animations waiting for it get it. */
    public static void register(String name, TileSet set) {
        images.put(name, set);
        for (Enumeration e = animations.elements(); e.hasMoreElements(); ) {
            fill((Animation) e.nextElement(), name, set);
        }
    }

    private static void fill(Animation anim, String name, TileSet set) {
        anim.setImageByName(name, set);
    }

    public static void reset() {
        animations.clear();
        images.clear();
    }
}
