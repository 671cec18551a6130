/*
 * Turns a source image region into a new Image in two steps: Image.crop applies the transform,
 * then CanvasPainter.scaleBitmap stretches the cropped bitmap.
 */
package unnamed;

/**
 * Builds the cached scaled sprites TileSet.drawScaled draws.
 */
public final class GlUtils {
	private GlUtils() {
	}

	/**
	 * The region (sx, sy, w, h) of src with the J2ME transform applied, stretched to newW x newH.
	 */
	public static Image createSprite(Image src, int sx, int sy, int w, int h, int trans, int newW, int newH) {
		Image part = Image.crop(src, sx, sy, w, h, trans);
		return new Image(CanvasPainter.scaleBitmap(part.getBitmap(), newW, newH));
	}
}
