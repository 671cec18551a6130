/*
 * Loads resource bytes through a single static ResourceLoader. It returns null when no loader is
 * set or when the loader throws.
 */
package unnamed;

public final class ResourceHelper {

	private ResourceHelper() {
	}

	private static ResourceLoader loader;


	public static byte[] load(String resourceId) {
		if (loader == null) {
			return null;
		}
		try {
			return loader.load(resourceId);
		} catch (Throwable e) {
			return null;
		}
	}

	public static void setLoader(ResourceLoader loader) {
		ResourceHelper.loader = loader;
	}
}
