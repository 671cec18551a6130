/*
 * Abstract drawing context that tracks a current rectangle kept inside 0..clipMaxX and
 * 0..clipMaxY. It offers one-slot save and restore of that rectangle, anchor helpers that turn an
 * anchored position into edges, and abstract primitives that subclasses implement.
 */
package unnamed;

public abstract class GraphicsContext {

	protected int x;

	protected int y;

	protected int width;

	protected int height;

	protected int clipMaxX;

	protected int clipMaxY;

	/**
	 * Holds a single slot: a second save overwrites the first, restore clears the slot, and
	 * restore with nothing saved does nothing.
	 */
	private int[] savedState = null;

	public int getY() {
		return this.y;
	}

	protected void restore() {
		if (savedState == null) {
			return;
		}

		x = this.savedState[0];
		y = this.savedState[1];
		width = this.savedState[2];
		height = this.savedState[3];
		this.savedState = null;
	}

	protected void save() {
		this.savedState = new int[4];
		this.savedState[0] = x;
		this.savedState[1] = y;
		this.savedState[2] = width;
		this.savedState[3] = height;
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		// After new bounds are set, they are intersected with the full area, so they never extend
		// past clipMaxX or clipMaxY.
		this.intersectClip(0, 0, clipMaxX, clipMaxY);
	}

	public void setColor(int r, int g, int b) {
		// Each channel is masked to 8 bits and packed as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000
		// and 256 wraps to 0.
		this.setRgb((r & 255) << 16 | (g & 255) << 8 | b & 255);
	}

	/**
	 * Takes the overlap of the current rectangle and the given one, then clamps each edge into
	 * range. An edge exactly at clipMaxX is kept, but one beyond it becomes clipMaxX - 1. For
	 * example, with clipMaxX 240, x 100 and width 200, intersecting with (0, 0, 300, 300) gives
	 * right = 300, which becomes 239, so the width is 139. A rectangle that does not overlap ends
	 * with a width or height of 0.
	 */
	public void intersectClip(int cx, int cy, int cw, int ch) {
		int clipLeft = Math.max(cx, x);
		int clipTop = Math.max(cy, y);
		int clipRight = Math.min(cx + cw, x + width);
		int clipBottom = Math.min(cy + ch, y + height);
		if (clipLeft < 0) {
			clipLeft = 0;
		} else if (clipLeft > clipMaxX) {
			clipLeft = clipMaxX - 1;
		}

		if (clipTop < 0) {
			clipTop = 0;
		} else if (clipTop > clipMaxY) {
			clipTop = clipMaxY - 1;
		}

		if (clipRight < 0) {
			clipRight = 0;
		} else if (clipRight > clipMaxX) {
			clipRight = clipMaxX - 1;
		}

		if (clipBottom < 0) {
			clipBottom = 0;
		} else if (clipBottom > clipMaxY) {
			clipBottom = clipMaxY - 1;
		}

		x = clipLeft;
		y = clipTop;
		width = Math.max(0, clipRight - clipLeft);
		height = Math.max(0, clipBottom - clipTop);
	}

	/**
	 * Bit 1 centres, bit 4 treats pos as the left edge, and otherwise pos is the right edge; bit 1
	 * wins when both are set. For pos 100 and size 30, this gives 85, 100 and 70.
	 */
	protected int anchorLeft(int pos, int size, int anchor) {
		if ((anchor & 1) != 0) {
			return pos - size / 2;
		} else if ((anchor & 4) != 0) {
			return pos;
		} else {
			return pos - size;
		}
	}

	/**
	 * Same rule vertically: bit 2 centres, bit 16 treats pos as the top edge, and otherwise pos is
	 * the bottom edge.
	 */
	protected int anchorTop(int pos, int size, int anchor) {
		if ((anchor & 2) != 0) {
			return pos - size / 2;
		} else if ((anchor & 16) != 0) {
			return pos;
		} else {
			return pos - size;
		}
	}

	/**
	 * For pos 100 and size 30, returns 115 for bit 1, 100 for bit 4 and 130 otherwise;
	 * anchorBottom does the same using bits 2 and 16.
	 */
	protected int anchorRight(int pos, int size, int anchor) {
		if ((anchor & 1) != 0) {
			return pos + size / 2;
		} else if ((anchor & 4) != 0) {
			return pos;
		} else {
			return pos + size;
		}
	}

	protected int anchorBottom(int pos, int size, int anchor) {
		if ((anchor & 2) != 0) {
			return pos + size / 2;
		} else if ((anchor & 16) != 0) {
			return pos;
		} else {
			return pos + size;
		}
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public int getX() {
		return this.x;
	}

	public abstract int charWidth(int ch);

	public abstract int getClipHeight();

	public abstract int getClipLeft();

	public abstract int getClipTop();

	public abstract int getClipWidth();

	public abstract FontMetrics getFont();

	public abstract int getOffsetX();

	public abstract int getTranslateX();

	public abstract int getTranslateY();

	public abstract void setRgb(int rgb);

	public abstract void setAlpha(int alpha);

	public abstract void setFont(FontMetrics font);

	public abstract void setScale(int scale);

	public abstract void translate(int dx, int dy);

	public abstract void drawArc(int x, int y, int width, int height,
			int startAngle, int arcAngle, int thickness);

	public abstract void drawChar(char ch, int x, int y, int anchor);

	public abstract void drawChars(char[] data, int offset, int length, int x,
			int y, int anchor);

	public abstract void drawLine(int x1, int y1, int x2, int y2);

	public abstract void drawPixelImage(PixelImage image, int x, int y,
			int anchor);

	public abstract void drawPixels(int[] rgb, int offset, int scanLength, int x,
			int y, int width, int height, boolean processAlpha);

	public abstract void drawRect(int x, int y, int width, int height);

	public abstract void drawRegion(PixelImage image, int srcX, int srcY,
			int width, int height, int transform, int x, int y, int anchor);

	public abstract void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight);

	public abstract void drawText(String text, int x, int y, int anchor);

	public abstract void drawSubstring(String text, int offset, int length,
			int x, int y, int anchor);

	public abstract void fillArc(int x, int y, int width, int height,
			int startAngle, int arcAngle);

	public abstract void fillCircle(int x, int y, int radius);

	public abstract void fillRect(int x, int y, int width, int height);

	public abstract void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight);

	public abstract void strokeArc(int x, int y, int width, int height,
			int startAngle, int arcAngle);

	public abstract void strokeRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight);

	public abstract int getBaseSaveCount();
}
