/*
 * Wraps an Android Bitmap and builds one from a size, a crop of another image, a stream, a class
 * resource, a byte range or an RGB array. Decoding uses ARGB_8888 when GameView.highQuality is set
 * and ARGB_4444 otherwise, unless the caller passes a config. The scale methods replace the
 * wrapped bitmap inside this same object, so every holder of the Image sees the new size. In high
 * quality mode, loadGlyphs hands the bitmap to FontCache and records one quad for it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class Image {
	public byte[] data;
	public QuadBuffer quads;
	public String name;
	private Bitmap bitmap;

	public Image(Bitmap bmap) {
		this.bitmap = bmap;
	}

	public static Image create(int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
		return new Image(bitmap);
	}

	public static Image crop(Image source, int x, int y, int w, int h, int flip) {
		Bitmap bitmap = Bitmap.createBitmap(source.bitmap, x, y, w, h);
		// The crop is a new bitmap taken from the source; CanvasPainter then applies the flip
		// value to it.
		bitmap = CanvasPainter.transformBitmap(bitmap, flip);
		return new Image(bitmap);
	}

	public static Image decodeStream(InputStream is) throws IOException {
		if (is == null) throw new IOException("stream is null!");
		Bitmap bmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (GameView.highQuality) {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}

		// BitmapFactory returns null for data it cannot decode, and that null is wrapped as it is,
		// so later size calls on such an Image fail.
		bmap = BitmapFactory.decodeStream(is, null, options);
		return new Image(bmap);
	}

	public static Image load(String s) throws IOException {
		InputStream is = Image.class.getResourceAsStream(s);
		// getResourceAsStream gives null for a missing resource; that case becomes an IOException
		// naming the path.
		if (is == null) throw new IOException("Not found " + s);
		return decodeStream(is);
	}
	
	public static Image decode(byte[] data, int offset, int length) {
		Bitmap bmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (GameView.highQuality) {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		} else {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}

		bmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		return new Image(bmap);
	}
	
	public static Image decodeBytesWithConfig(byte[] data, int offset, int length, Bitmap.Config config) {
		Bitmap bmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = config;

		bmap = BitmapFactory.decodeByteArray(data, offset, length, options);
		return new Image(bmap);
	}
	
	public static final Image createRGBImage(int rgb[], int w, int h, boolean alpha) {
		// Without alpha the bitmap is RGB_565; with alpha it follows the same quality choice as
		// decoding.
		Bitmap bitmap = Bitmap.createBitmap(rgb, w, h, alpha ? (GameView.highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ARGB_4444) : Bitmap.Config.RGB_565);
		return new Image(bitmap);
	}
	
	public void loadGlyphs(String faceName, String text) {
		// Outside high quality mode nothing is set, so name and quads keep their earlier values.
		if (GameView.highQuality) {
			// coords is an out-array: putGlyphs must fill coords[0] with at least four ints, which
			// become the one quad added below.
			int[][] coords = new int[1][];
			name = text;
			quads = new QuadBuffer(FontCache.putGlyphs(faceName, text, new Glyph[] {
				new Glyph(getBitmap(), data)
			}, coords), 1);
			int q[] = coords[0];
			quads.addQuad(q[0], q[1], q[2], q[3]);
		}
	}

	public Image scale(int nFactor, int dFactor) {
		// The width is multiplied by nFactor and the height by dFactor, and the same Image is
		// returned so calls can be chained.
		bitmap = Bitmap.createScaledBitmap(bitmap, getWidth() * nFactor, getHeight() * dFactor, true);
		return this;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public CanvasPainter getGraphics() {
		return new CanvasPainter(bitmap);
	}
	
	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getRGB(int[] rgbData, int offset, int scanlength, int x, int y, int width, int height) {
		bitmap.getPixels(rgbData, offset, scanlength, x, y, width, height);
	}
	
	public String getName() {
		return name;
	}
	
	public int getWidth() {
		return bitmap.getWidth();
	}
	
	public void scaleToWidth(int targetWidth, int targetHeight) {
		float scale;
		// An image already at the target width is left untouched, so no new bitmap is made.
		if (targetWidth == getWidth()) return;
		// The height keeps the aspect ratio: width 200 to target 100 gives scale 0.5, so a height
		// of 300 becomes 150 after truncation.
		scale = ((float) targetWidth / (float) getWidth());
		
		bitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, (int) (getHeight() * scale), true);
	}

	public void setName(String name) {
		this.name = name;
	}
}
