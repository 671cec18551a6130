/*
 * Lets GraphicsContext drawing code paint into a PixelImage that keeps its own pixel store. Every
 * shape or text call is wrapped by begin and end: begin loads the whole image into the bitmap and
 * sets clip, translation and scale on the canvas, the call draws, and end writes the whole bitmap
 * back. Each call therefore costs two full-image copies, and the image is current between calls.
 * Image blits skip the canvas and apply only the translation themselves.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * A GraphicsContext drawing into a writable PixelImage. The clip is GraphicsContext's x, y, width
 * and height in image pixels; translate moves later drawing. PixelImages are blitted from their
 * runs straight into image's pixels. Shapes and text are drawn with an Android Canvas on a bitmap
 * copy of the pixels, which is written back after each call. Arc angles run counterclockwise from
 * three o'clock, as in J2ME.
 */
class PixelCursor extends GraphicsContext {
	final PixelImage image;
	/** The image whose color setRgb and setAlpha follow. */
	private final PixelImage pen;
	private final Bitmap bitmap;
	private final Canvas canvas;
	private final Paint paint = new Paint();
	private FontMetrics font = FontMetrics.getInstance();
	private int translateX;
	private int translateY;
	private int scale = 1;
	private int rgb;
	private int alpha = 255;

	PixelCursor(PixelImage image, PixelImage pen) {
		this.image = image;
		this.pen = pen;
		// The image size becomes the bitmap size and the row stride for every later pixel copy
		// between bitmap and image.
		clipMaxX = image.getWidth();
		clipMaxY = image.getHeight();
		setBounds(0, 0, clipMaxX, clipMaxY);
		bitmap = Bitmap.createBitmap(clipMaxX, clipMaxY, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(bitmap);
		// Copies the default font into paint and sets opaque black (alpha 255, rgb 0, so
		// 0xFF000000), so drawing works before any setter is called.
		setFont(font);
		setRgb(0);
	}

	private Canvas begin(Paint.Style style) {
		// Reloaded on every call because drawRegion writes into the image directly, bypassing the
		// bitmap.
		bitmap.setPixels(image.readPixels(0, 0, clipMaxX * clipMaxY), 0, clipMaxX, 0, 0, clipMaxX, clipMaxY);
		// save pairs with restore in end, so clip, translation and scale do not accumulate across
		// calls.
		canvas.save();
		// The clip is applied before translate and scale, so it stays in image pixels while shapes
		// are moved.
		canvas.clipRect(x, y, x + width, y + height);
		canvas.translate(translateX, translateY);
		if (scale > 1) {
			canvas.scale(scale, scale);
		}
		paint.setStyle(style);
		return canvas;
	}

	private void end() {
		canvas.restore();
		// The whole bitmap is written back; pixels outside the clip are unchanged copies of what
		// begin loaded.
		int[] pixels = new int[clipMaxX * clipMaxY];
		bitmap.getPixels(pixels, 0, clipMaxX, 0, 0, clipMaxX, clipMaxY);
		image.writePixels(pixels, 0, 0);
	}

	public int charWidth(int ch) {
		return font.charWidth((char) ch);
	}

	public int getClipHeight() {
		return height;
	}

	public int getClipLeft() {
		return x;
	}

	public int getClipTop() {
		return y;
	}

	public int getClipWidth() {
		return width;
	}

	public FontMetrics getFont() {
		return font;
	}

	/** This context has no horizontal offset of its own. */
	public int getOffsetX() {
		return 0;
	}

	public int getTranslateX() {
		return translateX;
	}

	public int getTranslateY() {
		return translateY;
	}

	public void setRgb(int rgb) {
		// Alpha 0x80 with rgb 0x123456 gives 0x80123456; bits above 24 in rgb are dropped.
		this.rgb = rgb & 0xFFFFFF;
		pen.setColor(alpha << 24 | this.rgb);
		paint.setColor(alpha << 24 | this.rgb);
	}

	public void setAlpha(int alpha) {
		// Rebuilds the color from the stored rgb so that both pen and paint pick up the new alpha.
		this.alpha = alpha & 0xFF;
		setRgb(rgb);
	}

	public void setFont(FontMetrics font) {
		this.font = font;
		// Only typeface, text size and underline are copied from the font's paint.
		paint.setTypeface(font.getPaint().getTypeface());
		paint.setTextSize(font.getPaint().getTextSize());
		paint.setUnderlineText(font.getPaint().isUnderlineText());
	}

	/** Integer magnification of later drawing; 1 or less means none. */
	public void setScale(int scale) {
		this.scale = scale;
	}

	public void translate(int dx, int dy) {
		translateX += dx;
		translateY += dy;
	}

	public int getBaseSaveCount() {
		return 1;
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle, int thickness) {
		// Stroke width is set before drawing and reset to 0 afterwards, so later strokes use
		// Android's hairline width.
		paint.setStrokeWidth(thickness);
		// Negating both angles turns counterclockwise degrees into Canvas's clockwise ones:
		// startAngle 0 with arcAngle 90 sweeps from three o'clock up to twelve.
		begin(Paint.Style.STROKE).drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false, paint);
		paint.setStrokeWidth(0);
		end();
	}

	public void strokeArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		begin(Paint.Style.STROKE).drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, false, paint);
		end();
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// useCenter true closes the fill as a pie slice through the oval's center.
		begin(Paint.Style.FILL).drawArc(new RectF(x, y, x + width, y + height), -startAngle, -arcAngle, true, paint);
		end();
	}

	public void fillCircle(int x, int y, int radius) {
		begin(Paint.Style.FILL).drawCircle(x, y, radius, paint);
		end();
	}

	public void drawChar(char ch, int x, int y, int anchor) {
		// drawChar, drawChars and drawSubstring all build a String and go through drawText's
		// anchoring.
		drawText(String.valueOf(ch), x, y, anchor);
	}

	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawText(new String(data, offset, length), x, y, anchor);
	}

	public void drawSubstring(String text, int offset, int length, int x, int y, int anchor) {
		// substring throws StringIndexOutOfBoundsException if offset and length fall outside the
		// text.
		drawText(text.substring(offset, offset + length), x, y, anchor);
	}

	/**
	 * Anchors as GraphicsContext's anchorLeft and anchorTop place a box of the text's width and the
	 * font's height; the text sits ascent below the box top.
	 */
	public void drawText(String text, int x, int y, int anchor) {
		int left = anchorLeft(x, font.stringWidth(text), anchor);
		int top = anchorTop(y, font.getHeight(), anchor);
		// Canvas.drawText takes y as the baseline, so the ascent is added to the box top.
		begin(Paint.Style.FILL).drawText(text, left, top + font.ascent, paint);
		end();
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		begin(Paint.Style.STROKE).drawLine(x1, y1, x2, y2, paint);
		end();
	}

	public void drawRect(int x, int y, int width, int height) {
		begin(Paint.Style.STROKE).drawRect(x, y, x + width, y + height, paint);
		end();
	}

	public void fillRect(int x, int y, int width, int height) {
		begin(Paint.Style.FILL).drawRect(x, y, x + width, y + height, paint);
		end();
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		strokeRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	public void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// Canvas takes corner radii, so the arc sizes are halved: arcWidth 10 gives a radius of 5.
		begin(Paint.Style.STROKE).drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, paint);
		end();
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		begin(Paint.Style.FILL).drawRoundRect(new RectF(x, y, x + width, y + height), arcWidth / 2f, arcHeight / 2f, paint);
		end();
	}

	public void drawPixels(int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		Bitmap block = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		block.setPixels(rgb, offset, scanLength, 0, 0, width, height);
		// With processAlpha false the bitmap is treated as opaque, so the alpha bytes in rgb are
		// ignored.
		block.setHasAlpha(processAlpha);
		// A null paint means the current color and alpha neither tint nor fade the pixels.
		begin(Paint.Style.FILL).drawBitmap(block, x, y, null);
		end();
	}

	public void drawPixelImage(PixelImage image, int x, int y, int anchor) {
		drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 0, x, y, anchor);
	}

	/**
	 * Blits from the image's runs; they cannot be turned, so only transform 0 is drawn.
	 */
	public void drawRegion(PixelImage image, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		if (transform != 0) {
			throw new IllegalArgumentException("transform " + transform);
		}
		// The blit bypasses the canvas, so the translation is added here by hand and scale is not
		// applied.
		image.drawRegion(this, anchorLeft(x, width, anchor) + translateX, anchorTop(y, height, anchor) + translateY, srcX, srcY, width, height);
	}
}
