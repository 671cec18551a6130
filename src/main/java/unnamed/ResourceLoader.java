/*
 * Supplies the bytes for a resource id to ResourceHelper.
 */
package unnamed;

public interface ResourceLoader {
	byte[] load(String resourceId);
}
