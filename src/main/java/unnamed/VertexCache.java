/*
 * Stores vertices in two parallel arrays at index count times two: the positions array holds x and
 * y, and the texCoords array holds u and v. count is the number of vertices added since the last
 * clear.
 */
package unnamed;

/**
 * Growable scratch space where a DrawLayer gathers the vertices of the batch it is building, before
 * they are copied into pooled native buffers. capacity counts triangles (three vertices each); the
 * layers of one canvas share one cache, since only the current layer builds at a time.
 */
public class VertexCache {
	protected short[] positions;
	protected int[] texCoords;
	protected int count;

	public VertexCache(int capacity) {
		// Six entries per triangle, since each of three vertices has two values: capacity 100
		// gives 600 entries, room for 300 vertices. The minimum of 1 keeps the arrays non-empty so
		// that doubling can grow them.
		positions = new short[Math.max(1, capacity) * 6];
		texCoords = new int[Math.max(1, capacity) * 6];
	}

	/**
	 * Adds one vertex; u and v are float bits as QuadBuffer stores them.
	 */
	public void add(int x, int y, int u, int v) {
		// Both arrays double together, so vertex i stays at index 2i in each.
		if (count * 2 + 2 > positions.length) {
			short[] p = new short[positions.length * 2];
			System.arraycopy(positions, 0, p, 0, positions.length);
			positions = p;
			int[] t = new int[texCoords.length * 2];
			System.arraycopy(texCoords, 0, t, 0, texCoords.length);
			texCoords = t;
		}
		// Coordinates are cast to short, so values outside -32768 to 32767 wrap.
		positions[count * 2] = (short) x;
		positions[count * 2 + 1] = (short) y;
		texCoords[count * 2] = u;
		texCoords[count * 2 + 1] = v;
		count++;
	}

	/**
	 * The arrays are kept, so capacity gained by growth is reused by the next batch.
	 */
	public void clear() {
		count = 0;
	}
}
