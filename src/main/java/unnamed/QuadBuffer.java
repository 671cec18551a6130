/*
 * Keeps a growing list of sub-rectangles of one texture with precomputed UV coordinates, addressed
 * by the id addQuad returns. indices holds each quad's source rectangle in texture pixels, four
 * shorts per quad; vertices holds its twelve UV values laid out for two triangles. The two arrays
 * grow together, so one id selects the matching slot in both. copyQuad copies a quad's UVs into a
 * caller's vertex array, flipped as the transform asks. clear only resets count, so the arrays are
 * reused.
 */
package unnamed;

/**
 * Per quad: x, y, width and height as four shorts, and six UV pairs as twelve float-bit ints.
 */
public class QuadBuffer {

	/**
	 * Its width and height turn pixels into UVs only when a quad is added; stored UVs are never
	 * recomputed.
	 */
	protected GlTexture texture;
	protected int[] vertices;
	protected short[] indices;
	/**
	 * The number of quads added since the last clear, which is also the next id.
	 */
	protected int count = 0;

	/**
	 * initialQuads must be at least 2. Growth adds half the capacity, rounded down to whole quads,
	 * so 8 grows to 12 but 1 stays 1.
	 */
	public QuadBuffer(GlTexture font, int initialQuads) {
		this.texture = font;
		this.vertices = new int[initialQuads * 12];
		this.indices = new short[initialQuads * 4];
	}
	public void clear() {
		this.count = 0;
	}

	/**
	 * Returns the quad's index. x, y, width and height each wrap if outside the short range.
	 */
	public int addQuad(int x, int y, int width, int height) {
		int index = this.count;
		// Capacity is checked on vertices alone; indices grows by the same ratio, so both keep
		// room for the same number of quads.
		if (this.count >= this.vertices.length / 12) {
			// With 8 quads, vertices grows from 96 by 96 / 24 * 12 = 48 to 144 and indices from 32
			// by 16 to 48, giving 12 quads in both.
			int[] newVertices = new int[this.vertices.length + this.vertices.length / 24 * 12];
			System.arraycopy(this.vertices, 0, newVertices, 0, this.vertices.length);
			this.vertices = newVertices;

			short[] newIndices = new short[this.indices.length + this.indices.length / 8 * 4];
			System.arraycopy(this.indices, 0, newIndices, 0, this.indices.length);
			this.indices = newIndices;
		}

		// Сохраняем прямоугольник
		this.indices[count * 4 + 0] = (short)x;
		this.indices[count * 4 + 1] = (short)y;
		this.indices[count * 4 + 2] = (short)width;
		this.indices[count * 4 + 3] = (short)height;

		// Преобразуем координаты прямоугольника и ширину/высоту в UV координаты, используя текущий размер
		// текстуры
		float u = (float)x / (float)this.texture.width;
		// v takes the bottom edge y+height. Texture height 256, y 0 and height 32 give v 0.125 and
		// v2 0.
		float v = (float)(y + height) / (float)this.texture.height;
		// A width of 32 on that texture adds 0.125, so u2 is 0.375.
		float u2 = u + (float)width / (float)this.texture.width;
		float v2 = v - (float)height / (float)this.texture.height;
		
		// Записываем UV-координаты шести вершин двух треугольников как биты float.
		int usizeAsInt = Float.floatToRawIntBits(u);
		int u2sizeAsInt = Float.floatToRawIntBits(u2);
		int vsizeAsInt = Float.floatToRawIntBits(v);
		int v2sizeAsInt = Float.floatToRawIntBits(v2);
		// Each quad takes twelve ints: six vertices with two coordinates each.
		int addr = count * 12;
		// Order: (u,v) (u2,v) (u,v2) (u2,v) (u,v2) (u2,v2). The two triangles share the (u2,v) to
		// (u,v2) edge.
		this.vertices[addr + (0)] = usizeAsInt;
		this.vertices[addr + (1)] = vsizeAsInt;
		this.vertices[addr + (2)] = u2sizeAsInt;
		this.vertices[addr + (3)] = vsizeAsInt;
		this.vertices[addr + (4)] = usizeAsInt;
		this.vertices[addr + (5)] = v2sizeAsInt;
		this.vertices[addr + (6)] = u2sizeAsInt;
		this.vertices[addr + (7)] = vsizeAsInt;
		this.vertices[addr + (8)] = usizeAsInt;
		this.vertices[addr + (9)] = v2sizeAsInt;
		this.vertices[addr + (10)] = u2sizeAsInt;
		this.vertices[addr + (11)] = v2sizeAsInt;

		this.count++;
		return index;
	}
	public int getCount() {
		return this.count;
	}
	/**
	 * id is not checked against count, so ids at or past count read whatever is left in the array.
	 */
	public int getHeight(int id) {
		return this.indices[id * 4 + 3];
	}
	/**
	 * Копирует UV-координаты квада в массив, переставляя углы по коду преобразования.
	 */
	public void copyQuad(int id, int transform, int[] vertices, int offset) {
		// These starting values are the unchanged layout; every case that reaches the copy below
		// assigns all four again.
		int base = id * 12;
		int fromLeft = base;
		int fromTop = base + 5;
		int fromRight = base + 2;
		int fromBottom = base + 1;
		// base holds u, +2 u2, +1 v and +5 v2. Codes 0/5 copy as is, 1/4 swap v and v2, 2/7 swap u
		// and u2, and 3/6 swap both. Other codes write nothing.
		switch (transform) {
			case 0:
			case 5:
				base = id * 12;
				// The caller's array needs at least offset + 12 slots.
				System.arraycopy(this.vertices, base, vertices, offset, 12);
				return;
			case 1:
			case 4:
				fromLeft = base;
				fromBottom = base + 5;
				fromRight = base + 2;
				fromTop = base + 1;
				break;
			case 2:
			case 7:
				fromLeft = base + 2;
				fromBottom = base + 1;
				fromRight = base;
				fromTop = base + 5;
				break;
			case 3:
			case 6:
				fromLeft = base + 2;
				fromBottom = base + 5;
				fromRight = base;
				fromTop = base + 1;
				break;
			default:
				return;
		}
		// Rebuilds addQuad's six-vertex order from the chosen values; with transform 2, u2 takes
		// u's place and the quad is mirrored left to right.
		vertices[offset + 0] = this.vertices[fromLeft];
		vertices[offset + 1] = this.vertices[fromBottom];
		vertices[offset + 2] = this.vertices[fromRight];
		vertices[offset + 3] = this.vertices[fromBottom];
		vertices[offset + 4] = this.vertices[fromLeft];
		vertices[offset + 5] = this.vertices[fromTop];
		vertices[offset + 6] = this.vertices[fromRight];
		vertices[offset + 7] = this.vertices[fromBottom];
		vertices[offset + 8] = this.vertices[fromLeft];
		vertices[offset + 9] = this.vertices[fromTop];
		vertices[offset + 10] = this.vertices[fromRight];
		vertices[offset + 11] = this.vertices[fromTop];
	}
	public int getWidth(int id) {
		return this.indices[id * 4 + 2];
	}
	public int getX(int id) {
		return this.indices[id * 4];
	}
	public int getY(int id) {
		return this.indices[id * 4 + 1];
	}
	public GlTexture getTexture() {
		return this.texture;
	}

}
