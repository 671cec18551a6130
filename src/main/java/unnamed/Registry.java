/*
 * Stores, fetches and removes objects by string key.
 */
package unnamed;

public interface Registry {
	void remove(String key);
	Object get(String key);
	void put(String key,Object params);
}
