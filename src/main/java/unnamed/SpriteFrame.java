/*
 * Holds one drawable element's geometry and style fields and draws it according to kind. Kind 0
 * draws keyValue as a row of digits, caching the digit array until keyValue changes. Kinds 1 and 2
 * draw the key string and differ only in the final flag passed to drawAlignedText. Any other kind
 * draws nothing.
 */
package unnamed;

public class SpriteFrame {

	public boolean flipped;

	public int left;

	public int top;

	public int right;

	public int bottom;

	public int width;

	public int height;

	public int offsetX;

	public int offsetY;

	public int scaleX;

	public int scaleY;

	public int rotation;

	public int alpha;

	public long timestamp;

	public byte kind;

	public String key;

	public int frame;

	public int[] cachedPixels = new int[0];

	/**
	 * Starting at Integer.MAX_VALUE forces the first kind 0 draw to compute digits, unless
	 * keyValue is itself MAX_VALUE, in which case the empty array is drawn.
	 */
	public int cachedKey = Integer.MAX_VALUE;

	public void draw(CanvasPainter g, int x, int y, int keyValue, int hint, int color, int spacing, int anchor) {
		switch (this.kind) {
		case 0:
			if (this.cachedKey != keyValue) {
				cachedPixels = GameUtil.intToDigits(keyValue);
				this.cachedKey = keyValue;
			}
			GameUtil.drawNumberRow(g, x, y, cachedPixels, frame, color, spacing, anchor);
			break;
		case 1:
			GameUtil.drawAlignedText(g, x, y, key, frame, color, spacing, anchor, false);
			break;
		case 2:
			GameUtil.drawAlignedText(g, x, y, key, frame, color, spacing, anchor, true);
			break;
		}
	}

	@Override
	public boolean equals(Object other) {
		// Kind 0 frames are never equal, not even to themselves. The unchecked cast throws
		// ClassCastException for other types, and null gives a NullPointerException.
		SpriteFrame that = (SpriteFrame) other;
		return that.kind != 0 && this.kind == that.kind && this.key != null
				&& this.key.equals(that.key) && this.frame == that.frame;
	}
}
