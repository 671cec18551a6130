/*
 * A value key of three ints, usable in hashed collections because equal keys get equal hash codes.
 */
package unnamed;

class TripleKey {
	int xk;
	int yk;
	int zk;
	
	public boolean equals(Object obj) {
		boolean equal = false;
		if (obj != null && obj instanceof TripleKey) {
			TripleKey intKey = (TripleKey)obj;
			if (xk == intKey.xk && yk == intKey.yk && zk == intKey.zk) {
				equal = true;
			}
		}
		return equal;
	}

	/**
	 * Example: (1, 2, 3) hashes to (31 + 2) * 31 + 3 = 1026.
	 */
	public int hashCode() {
		return (xk * 31 + yk) * 31 + zk;
	}
}
