/*
 * Mutable rectangle with value equality, overlap and containment tests against another area, and
 * in-place intersection. Right and bottom edges are exclusive (x + width and y + height).
 */
package unnamed;

/**
 * A clip rectangle of the GL path, in canvas units before the layer scale.
 */
public class ClipRect {
	public int x;
	public int y;
	public int width;
	public int height;

	public ClipRect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ClipRect)) {
			return false;
		}
		ClipRect c = (ClipRect) o;
		return c.x == x && c.y == y && c.width == width && c.height == height;
	}

	@Override
	public int hashCode() {
		// Mixes all four fields with the multiplier 31, so rectangles that equals treats as equal
		// always get equal hashes.
		return ((x * 31 + y) * 31 + width) * 31 + height;
	}

	/**
	 * True when the area shares at least one pixel with this rectangle.
	 */
	public boolean intersectsArea(int ax, int ay, int aw, int ah) {
		// Edges are exclusive. For (0,0,10,10) and an area at (10,0,5,5), the test 10 < 10 fails,
		// so touching rectangles do not count as overlapping.
		return ax < x + width && ay < y + height && ax + aw > x && ay + ah > y;
	}

	/**
	 * True when the area lies wholly inside this rectangle.
	 */
	public boolean containsArea(int ax, int ay, int aw, int ah) {
		// An area exactly equal to this rectangle counts as contained.
		return ax >= x && ay >= y && ax + aw <= x + width && ay + ah <= y + height;
	}

	public boolean containsRectangle(ClipRect r) {
		return containsArea(r.x, r.y, r.width, r.height);
	}

	/**
	 * Shrinks this rectangle to its overlap with r; no overlap leaves a zero-sized rectangle.
	 */
	public void intersectWith(ClipRect r) {
		int left = Math.max(x, r.x);
		int top = Math.max(y, r.y);
		int right = Math.min(x + width, r.x + r.width);
		int bottom = Math.min(y + height, r.y + r.height);
		x = left;
		y = top;
		// For example, (0,0,10,10) with (5,5,10,10) gives left 5, top 5, right 10, bottom 10, so
		// the result is (5,5,5,5). Disjoint rectangles clamp to zero width or height, while x and
		// y still move to the larger of the two origins.
		width = Math.max(0, right - left);
		height = Math.max(0, bottom - top);
	}
}
