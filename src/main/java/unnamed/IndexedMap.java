/*
 * Keeps key-value pairs in insertion order, with lookup by key and by position. Two Hashtables map
 * each key to its value and to its position, and two SnapshotVectors hold the keys and values in
 * parallel. The snapshot arrays are cached and rebuilt only after a change. Every mutator is
 * synchronized and clears both caches.
 */
package unnamed;

import java.util.Hashtable;

public class IndexedMap {
	
	/**
	 * getKeys and getValues hand the same array to every caller until the next change, so a caller
	 * writing into it changes what the others see.
	 */
	private Object[] keysCache;
	private Object[] valuesCache;
	private Hashtable keyToValue = new Hashtable();
	private Hashtable keyToIndex = new Hashtable();
	private SnapshotVector keys = new SnapshotVector(this);
	private SnapshotVector values = new SnapshotVector(this);
	
	public synchronized void clear() {
		keyToValue.clear();
		keyToIndex.clear();
		keys.removeAllElements();
		values.removeAllElements();
		keysCache = null;
		valuesCache = null;
	}
	
	public Object get(Object key) {
		return keyToValue.get(key);
	}
	
	public Object keyAt(int index) {
		return keys.elementAt(index);
	}
	
	public Object valueAt(int index) {
		return values.elementAt(index);
	}

	/**
	 * Returns -1 for an absent key.
	 */
	public int indexOf(Object key) {
		Integer index = (Integer)keyToIndex.get(key);
		if (index != null) {
			return index.intValue();
		}
		return -1;
	}
	
	public synchronized Object[] getKeys() {
		if (keysCache == null) {
			keysCache = keys.snapshot();
		}
		return keysCache;
	}
	
	/**
	 * Putting a key that is already present removes it first, so it moves to the end: with keys a,
	 * b, c, putting a again gives b, c, a.
	 */
	public synchronized void put(Object key, Object value) {
		remove(key);
		keys.addElement(key);
		values.addElement(value);
		keyToIndex.put(key, new Integer(keys.size() - 1));
		keyToValue.put(key, value);
		keysCache = null;
		valuesCache = null;
	}
	
	public synchronized void remove(Object key) {
		Integer idx = (Integer)keyToIndex.get(key);
		if (idx != null) {
			keys.removeElementAt(idx.intValue());
			values.removeElementAt(idx.intValue());
			keyToValue.remove(key);
			keyToIndex.remove(key);
			// Every position after the removed one shifts down by one, so its keyToIndex entry is
			// rewritten: removing a from a, b, c maps b to 0 and c to 1.
			for (int i = idx.intValue(); i < keys.size(); i++) {
				keyToIndex.put(keys.elementAt(i), new Integer(i));
			}	
		}
		keysCache = null;
		valuesCache = null;
	}
	
	public int size() {
		return keys.size();
	}
	
	public synchronized Object[] getValues() {
		if (valuesCache == null) {
			valuesCache = values.snapshot();
		}
		return valuesCache;
	}
}
