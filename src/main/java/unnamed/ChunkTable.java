/*
 * Plain data holder with a string array, an int array and a count, and no methods.
 */
package unnamed;

class ChunkTable {
	String[] names;
	int[] offsets;
	int count;

	public ChunkTable() {
	}
}
