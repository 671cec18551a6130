/*
 * Static-only class: warm just passes the cache to ResourceHelper.setLoader, and the private
 * constructor prevents instances.
 */
package unnamed;

/**
 * Hands the synced cache to the game's resource loading once the sync is done.
 */
public final class CacheWarmer {
    private CacheWarmer() {
    }

    public static void warm(MirrorCache cache) {
        ResourceHelper.setLoader(cache);
    }
}
