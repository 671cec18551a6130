/*
 * A Vector that can copy its current elements into a new array under its own lock; IndexedMap uses
 * it for its key and value lists.
 */
package unnamed;

import java.util.Vector;

class SnapshotVector extends Vector {
	final IndexedMap owner;
	
	SnapshotVector(IndexedMap owner) {
		super();
		this.owner = owner;
	}
	
	/**
	 * Copies only the first elementCount slots, so spare capacity is left out.
	 */
	public synchronized Object[] snapshot() {
		Object[] result = new Object[elementCount];
		System.arraycopy(elementData, 0, result, 0, elementCount);
		return result;
	}
}
