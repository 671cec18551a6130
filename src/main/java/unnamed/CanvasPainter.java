package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Drawing helper class to wrap the Android Canvas into a J2ME style graphics context.
 * You can pre-allocate the painter and reuse it for multiple drawing passes but call the saveState() method at the start of each pass
 * to record the base save level of the canvas.
 */
public class CanvasPainter {
    /**
     * Set from outside this class; nothing here assigns it.
     */
    public static CanvasPainter sharedInstance;

    /**
     * Anchor mode constants matching javax.microedition.lcdui.Graphics.
     */
    static public final int ANCHOR_HCENTER = 1;
    static public final int ANCHOR_VCENTER = 2;
    static public final int ANCHOR_LEFT = 4;
    static public final int ANCHOR_RIGHT = 8;
    static public final int ANCHOR_TOP = 16;
    static public final int ANCHOR_BOTTOM = 32;
    static public final int ANCHOR_BASELINE = 64;

    public static final int MODE_NONE = 0;
    public static final int MODE_ROTATE = 1;

    public Canvas canvas;
    /**
     * The paint object gets configured by the painter.
     */
    private Paint paint;
    private FontMetrics textStyle;
    private Bitmap bitmap;
    /**
     * The source region for drawing. The same rect is reused to avoid GC overhead.
     */
    private final Rect srcRect = new Rect();
    /**
     * The destination region for drawing, local coordinates (0,0).
     */
    private final RectF dstRect = new RectF();
    /**
     * The scratch place for getClipBounds, reuse to avoid GC overhead.
     */
    private final Rect clipBounds = new Rect();
    private int translateX;
    private int translateY;
    private int offsetX;
    private float scale = 1f;
    /**
     * Base save level that pushClip, clipRect and setScaleRatio restore to. It stays 1 until
     * saveState() runs, which is below the marker the constructor saves.
     */
    public int saveCount = 1;

    protected CanvasPainter() {
    }

    public CanvasPainter(Bitmap newCanvas) {
        this(new Canvas(newCanvas), newCanvas);
    }

    public CanvasPainter(Canvas newCanvas, Bitmap map) {
        // Runs while paint is still null, so paint becomes a full copy of the default font's
        // Paint. Every drawing method relies on paint being non-null.
        setTextStyle(FontMetrics.getInstance());  // Initial default
        canvas = newCanvas;
        bitmap = map;
        // base marker
        newCanvas.save();
    }

    /**
     * Transform codes 0-7 are accepted and any other value throws. Codes 4-7 rotate by 90 or 270
     * degrees, so the result has width and height swapped.
     */
    static Bitmap transformBitmap(Bitmap bmp, int transform) {
        Matrix srm = new Matrix();
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        switch (transform) {
            default:
                throw new IllegalArgumentException("Bad transform");
            case 0:
                break;
            case 1:
                srm.postScale(-1f, 1f);
                srm.postRotate(180);
                break;
            case 2:
                srm.postScale(-1f, 1f);
                break;
            case 3:
                srm.postRotate(180);
                break;
            case 4:
                srm.postScale(-1f, 1f);
                srm.postRotate(270);
                break;
            case 5:
                srm.postRotate(90);
                break;
            case 6:
                srm.postRotate(270);
                break;
            case 7:
                srm.postScale(-1f, 1f);
                srm.postRotate(90);
                break;
        }
        return Bitmap.createBitmap(bmp, 0, 0, w, h, srm, true);
    }

    /**
     * Rescales the image to a new target size.
     *
     * @param original the original bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap original, int targetItemSize, int targetHeight) {
        int width = original.getWidth();
        int height = original.getHeight();
        Matrix ratio = new Matrix();
        float xratio = ((float) targetItemSize) / width;
        float yratio = ((float) targetHeight) / height;
        ratio.postScale(xratio, yratio);
        Bitmap scaledBitmap = Bitmap.createBitmap(original, 0, 0, width, height, ratio, true);
        return scaledBitmap;
    }

    private int getBaseSaveCount() {
        return saveCount;
    }

    /**
     * Creates point offset for considering the anchor points over the image.
     * The anchor 0 means default (upper left).
     */
    static Point computeAnchorOffset(Bitmap image, int anchor) {
        int w = image.getWidth();
        int h = image.getHeight();
        int x = 0, y = 0, bad = 0;
        if (anchor == 0)
            anchor = ANCHOR_LEFT | ANCHOR_TOP;
        // Unknown bits (outside 0x7F) or the baseline anchor are not allowed for images.
        if ((anchor & 0x7F) != anchor || (anchor & ANCHOR_BASELINE) != 0)
            bad++;
        // Vertical (exactly one of TOP, BOTTOM, VCENTER)
        if ((anchor & ANCHOR_TOP) != 0) {
            if ((anchor & (ANCHOR_VCENTER | ANCHOR_BOTTOM)) != 0)
                bad++;
        } else if ((anchor & ANCHOR_BOTTOM) != 0) {
            if ((anchor & ANCHOR_VCENTER) != 0)
                bad++;
            y -= (h - 1);
        } else if ((anchor & ANCHOR_VCENTER) != 0) {
            y -= ((h - 1) >>> 1);
        } else {
            bad++;
        }
        if ((anchor & ANCHOR_LEFT) != 0) {
            if ((anchor & (ANCHOR_HCENTER | ANCHOR_RIGHT)) != 0)
                bad++;
        } else if ((anchor & ANCHOR_RIGHT) != 0) {
            if ((anchor & ANCHOR_HCENTER) != 0)
                bad++;
            x -= (w - 1);
        } else if ((anchor & ANCHOR_HCENTER) != 0) {
            x -= ((w - 1) >>> 1);
        } else {
            bad++;
        }
        if (bad != 0)
            throw new IllegalArgumentException("Bad Anchor");
        return new Point(x, y);
    }

    /**
     * Returns the clipped width.
     */
    public int getClipWidth() {
        canvas.getClipBounds(clipBounds);
        return clipBounds.width();
    }

    /**
     * Returns the clipped rectangle left.
     */
    public int getClipLeft() {
        canvas.getClipBounds(clipBounds);
        return clipBounds.left;
    }

    /**
     * Returns the clipped rectangle top.
     */
    public int getClipTop() {
        canvas.getClipBounds(clipBounds);
        return clipBounds.top;
    }

    /**
     * Returns the current color without the alpha component.
     */
    public int getColorRgb() {
        return 0xFFFFFF & paint.getColor();
    }

    /**
     * Returns the given value unchanged.
     */
    public int passthrough(int fontMetrics) {
        return fontMetrics;
    }

    public FontMetrics getTextStyle() {
        return textStyle;
    }

    //----------------------------- Getters
    public int getGrayLevel() {
        // Integer average truncates, e.g. pure red (255+0+0)/3 = 85.
        return (getRed() + getGreen() + getBlue()) / 3;
    }

    //----------------------------- Getters for querying state
    public int getGreen() {
        return 0xFF & (paint.getColor() >>> 8);
    }

    public int getRed() {
        return 0xFF & (paint.getColor() >>> 16);
    }

    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Helpers for hosting widgets on control.
     */
    public int getTranslateX() {
        return translateX;
    }

    public int getTranslateY() {
        return translateY;
    }

    public void pushClip(int x, int y, int width, int height) {
        // Not reversible. Just reset.
        canvas.restoreToCount(getBaseSaveCount());
        enterScaledLevel();
        canvas.clipRect(x, y, x + width, y + height);
    }

    /** Adds a save level above the base with the scale and the translation applied again. */
    private void enterScaledLevel() {
        canvas.save();
        if (scale != 1f) {
            // For the Canvas the rendering scale must be applied after the new save level entry. Apply only if must; the optimization.
            canvas.scale(scale, scale);
        }
        canvas.translate(translateX, translateY);
    }

    public void setColor(int rgb) {
        // MIDP color is RGB oriented and alpha defaults to 100%.
        int color = rgb >> 24 == 0 ? (0xFF000000) | rgb : rgb;
        paint.setColor(color);
    }

    /**
     * Sets the opaque color for the subsequent calls.
     */
    public void setColorRgb(int r, int g, int b) {
        paint.setARGB(255, r, g, b);
    }

    //----------------------------- Setters for Canvas state
    public void setColorArgb(int a, int r, int g, int b) {
        paint.setARGB(a, r, g, b);
    }

    /**
     * After the first call only typeface, size and underline are copied, so the color, style and
     * alignment set on paint survive a font change.
     */
    public void setTextStyle(FontMetrics fontMetrics) {
        Paint androidPaint = fontMetrics.getPaint();
        if (paint != null) {
            // Android text = Typeface + size.
            paint.setTypeface(androidPaint.getTypeface());
            paint.setTextSize(androidPaint.getTextSize());
            paint.setUnderlineText(androidPaint.isUnderlineText());
        } else {
            paint = new Paint(androidPaint);
        }
        this.textStyle = fontMetrics;
    }

    public void setGray(int gray) {
        // gray must be 0-255, otherwise it spills into the other channels; 128 gives 0x808080.
        int rgb = (gray << 16) | (gray << 8) | gray;
        setColor(rgb);
    }

    public void setOffsetX(int x) {
        offsetX = x;
    }

    /**
     * Adjusts the translation relative to existing.
     */
    public void translate(int dx, int dy) {
        // Later drawing and clips are relative to the moved origin. pushClip, clipRect and
        // setScaleRatio apply it again after restoring to the base level.
        translateX += dx;
        translateY += dy;
        if (canvas.getSaveCount() <= getBaseSaveCount())
            canvas.save();
        canvas.translate(dx, dy);
    }

    //----------------------------- User clip management
    public void clipRect(int x, int y, int width, int height) {
        // At most one save level is added above the base. Later clips intersect inside it until
        // pushClip or setScaleRatio restores to the base.
        if (canvas.getSaveCount() <= getBaseSaveCount()) {
            enterScaledLevel();    // Place a mark before clipping to release the region.
        }
        canvas.clipRect(x, y, x + width, y + height);
    }

    /**
     * Records the current save level of the canvas as the base level and resets the scale.
     */
    public void saveState() {
        // Must run at the start of each pass. The scale is reset to 1 without touching the canvas
        // matrix.
        if (canvas != null) {
            saveCount = canvas.getSaveCount();
        }
        scale = 1f;
    }

    /**
     * Applies the ratio of the two integers in the current matrix.
     * Both values must be greater than zero, otherwise the scale is reset to 1.
     */
    public void setScaleRatio(int n, int d) {
        // 3/2 gives 1.5. Equal or non-positive values give 1, which means no extra save level.
        float ratio = n > 0 && d > 0 && n != d ? ((float) n) / d : 1f;
        if (ratio != scale && canvas != null) {
            scale = ratio;
            // For the Canvas the scale must be freshly done.
            canvas.restoreToCount(getBaseSaveCount());
            if (ratio != 1f || translateX != 0 || translateY != 0) {
                // Only if not normal.
                enterScaledLevel();
            }
        } else {
            // With no canvas, or an unchanged ratio, only the field is updated.
            scale = ratio;
        }
    }

    /**
     * Every drawing method dereferences paint or canvas, so the painter cannot draw after this.
     */
    public void release() {
        canvas = null;
        bitmap = null;
        paint = null;
    }

    /**
     * Stroke rectangular arc. The arc is given as bounding box plus start and arc angle (in degrees).
     */
    public void strokeArc(int x, int y, int w, int h, int start, int deg) {
        RectF arc = new RectF(x, y, x + w, y + h);
        // Store current drawing style.
        Paint.Style prev = paint.getStyle();
        // Draw with styles.
        paint.setStyle(Paint.Style.STROKE);
        // Draw arc. J2ME angles run counter-clockwise, Android's clockwise.
        canvas.drawArc(arc, -start, -deg, false, paint);
        // Set the style back.
        paint.setStyle(prev);
    }

    public void drawChar(char character, int x, int y, int anchor) {
        drawString(new String(new char[]{character}), x, y, anchor);
    }

    public void drawChars(char[] data, int off, int len, int x, int y, int anchor) {
        drawString(new String(data, off, len), x, y, anchor);
    }

    /**
     * Draws an image, without scaling or transformation.
     */
    public void drawImage(Image image, int x, int y, int anchor) {
        // Offsets use the full size, so width 10 with HCENTER moves x by 5. The anchor is not
        // validated and BASELINE is ignored.
        if (anchor == 0)
            anchor = CanvasPainter.ANCHOR_LEFT | CanvasPainter.ANCHOR_TOP;
        if ((anchor & ANCHOR_RIGHT) != 0) {
            x -= image.getWidth();
        } else if ((anchor & ANCHOR_HCENTER) != 0) {
            x -= (image.getWidth() / 2);
        }
        if ((anchor & ANCHOR_BOTTOM) != 0) {
            y -= image.getHeight();
        } else if ((anchor & ANCHOR_VCENTER) != 0) {
            y -= (image.getHeight() / 2);
        }
        // As in J2ME the current color (and its alpha) does not touch images: no paint.
        canvas.drawBitmap(image.getBitmap(), x, y, null);
    }

    /**
     * Draws an image scaled.
     */
    public void drawImageScaled(Image image, int x, int y, int anchor, float scale) {
        // A scale of exactly 1 takes the unscaled path. Other scales truncate the scaled offsets
        // toward zero.
        if (scale == 1f) {
            drawImage(image, x, y, anchor);
            return;
        }
        if (anchor == 0)
            anchor = CanvasPainter.ANCHOR_LEFT | CanvasPainter.ANCHOR_TOP;
        if ((anchor & ANCHOR_RIGHT) != 0) {
            x = (int) (x - image.getWidth() * scale);
        } else if ((anchor & ANCHOR_HCENTER) != 0) {
            x = (int) (x - image.getWidth() * scale / 2);
        }
        if ((anchor & ANCHOR_BOTTOM) != 0) {
            y = (int) (y - image.getHeight() * scale);
        } else if ((anchor & ANCHOR_VCENTER) != 0) {
            y = (int) (y - image.getHeight() * scale / 2);
        }
        Bitmap bitmap = image.getBitmap();
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(x, y, x + (int) (bitmap.getWidth() * scale), y + (int) (bitmap.getHeight() * scale));
        canvas.drawBitmap(bitmap, src, dst, null);
    }

    /**
     * Draws a line.
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        canvas.drawLine(x1, y1, x2, y2, paint);
        // As in J2ME the end point is drawn too (Android leaves it out, and a line to its own
        // start point draws nothing).
        canvas.drawPoint(x2, y2, paint);
    }

    public void drawPixels(int[] pixels, int off, int scansize, int x, int y, int width, int height, boolean processAlpha) {
        // A scansize of 0 means rows are packed at width pixels each.
        scansize = scansize == 0 ? width : scansize;
        canvas.drawBitmap(pixels, off, scansize, x, y, width, height, processAlpha, null);
    }

    public void strokeRect(int x, int y, int w, int h) {
        // Store current drawing style.
        Paint.Style prev = paint.getStyle();
        // Draw with styles.
        paint.setStyle(Paint.Style.STROKE);
        // Draw rectangle.
        canvas.drawRect(x, y, x + w, y + h, paint);
        // Set the style back.
        paint.setStyle(prev);
    }

    /**
     * Draws a specific region of the image, applying the transformation and anchor rules.
     */
    public void drawRegion(Image image, int x_src, int y_src, int width, int height, int transform, int x_dest, int y_dest, int anchor) {
        // Bounds are checked before the empty-region return, so an out-of-range zero-size region
        // still throws.
        if (x_src + width > image.getWidth() || y_src + height > image.getHeight() || width < 0 || height < 0 || x_src < 0 || y_src < 0)
            throw new IllegalArgumentException("Area out of Image");
        if (width == 0 || height == 0) {
            return;
        }
        // The anchor applies to the region as drawn: transforms 4-7 turn it to height x width.
        int drawnW = transform < 4 ? width : height, drawnH = transform < 4 ? height : width;
        if ((anchor & ANCHOR_HCENTER) != 0) {
            x_dest -= (drawnW / 2);
        } else if ((anchor & ANCHOR_RIGHT) != 0) {
            x_dest -= drawnW;
        }
        if ((anchor & ANCHOR_VCENTER) != 0) {
            y_dest -= (drawnH / 2);
        } else if ((anchor & ANCHOR_BOTTOM) != 0) {
            y_dest -= drawnH;
        }
        if (transform == 0) {
            srcRect.set(x_src, y_src, x_src + width, y_src + height);
            dstRect.set(x_dest, y_dest, x_dest + width, y_dest + height);
            canvas.drawBitmap(image.getBitmap(), srcRect, dstRect, null);
            return;
        }

        // The transformation. Controlled save level and then back
        canvas.save();
        canvas.translate(x_dest, y_dest);
        switch (transform) {
            case 1:
                canvas.scale(1.0f, -1.0f);
                canvas.translate(0, -height);
                break;
            case 2:
                // Hmirror
                canvas.scale(-1.0f, 1.0f);
                canvas.translate(-width, 0);
                break;
            case 3:
                // Rot 180
                canvas.rotate(180.0f);
                canvas.translate(-width, -height);
                break;
            case 4:
                canvas.rotate(-90.0f);
                canvas.scale(-1.0f, 1.0f);
                break;
            case 6:
                canvas.rotate(-90.0f);
                canvas.translate(-width, 0);
                break;
            case 5:
                canvas.rotate(90.0f);
                canvas.translate(0, -height);
                break;
            case 7:
                canvas.translate(height, width);
                canvas.rotate(90.0f);
                canvas.scale(-1.0f, 1.0f);
                break;
        }
        srcRect.set(x_src, y_src, x_src + width, y_src + height);
        // Rotated and mirrored, thus the anchor translation must be plain.
        dstRect.set(0, 0, width, height);
        canvas.drawBitmap(image.getBitmap(), srcRect, dstRect, null);
        canvas.restore();

    }

    public void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        // Store current drawing style.
        Paint.Style prev = paint.getStyle();
        // Draw with styles.
        paint.setStyle(Paint.Style.STROKE);
        // Draw rounded rectangle.
        RectF arc = new RectF(x, y, x + width, y + height);
        canvas.drawRoundRect(arc, arcWidth, arcHeight, paint);
        // Set the style back.
        paint.setStyle(prev);
    }

    /**
     * Draws the text at the given anchor point.
     */
    public void drawString(String text, int x, int y, int anchor) {
        if (anchor == 0)
            anchor = CanvasPainter.ANCHOR_LEFT | CanvasPainter.ANCHOR_TOP;
        // Only a lone HCENTER or RIGHT bit changes the alignment; any other combination draws
        // left-aligned.
        switch (anchor & (CanvasPainter.ANCHOR_LEFT | CanvasPainter.ANCHOR_HCENTER | CanvasPainter.ANCHOR_RIGHT)) {
            case CanvasPainter.ANCHOR_HCENTER:
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            case CanvasPainter.ANCHOR_RIGHT:
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
        }
        if (textStyle == null)
            textStyle = FontMetrics.getInstance();
        // Without BASELINE, y is moved by half the font size (down for TOP, up for BOTTOM) plus
        // half the ascent.
        float fontSize = textStyle.getScaledSize();
        // Vertical adjust.
        if ((anchor & CanvasPainter.ANCHOR_BASELINE) == 0) {
            float dy = y;
            if ((anchor & CanvasPainter.ANCHOR_BOTTOM) != 0) {
                dy -= fontSize / 2;
            } else if ((anchor & CanvasPainter.ANCHOR_VCENTER) == 0)
                // TOP
                dy += fontSize / 2;
            // Approximate baseline.
            dy += (textStyle.ascent / 2f);
            // Remember to round.
            y = (int) Math.ceil(dy - .5f);
        }
        canvas.drawText(text, x, y, paint);
        // The align persists to next call, set back.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    public void drawSubstring(String string, int off, int len, int x, int y, int anchor) {
        // off and len must lie within the string or substring throws.
        drawString(string.substring(off, off + len), x, y, anchor);
    }

    /**
     * Fill an arc. The arc is given as bounding box plus start and arc angle (in degrees).
     */
    public void fillArc(int x, int y, int w, int h, int start, int deg) {
        // As J2ME fillArc: a pie slice (useCenter), angles counter-clockwise. Whether it fills at
        // all depends on paint's current style, which this method leaves unchanged.
        RectF arc = new RectF(x, y, x + w, y + h);
        // Draw arc.
        canvas.drawArc(arc, -start, -deg, true, paint);
    }

    /**
     * Paints the rectangle with the current color. No gradient support.
     */
    public void fillRect(int x, int y, int width, int height) {
        // Fills only while paint's style is FILL; the style is not forced here.
        canvas.drawRect(x, y, x + width, y + height, paint);
    }

    /**
     * Paints the rectangle with the current color and rounded corners. No gradient support.
     */
    public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
        RectF rectF = new RectF(x, y, x + width, y + height);
        canvas.drawRoundRect(rectF, arcWidth, arcHeight, paint);
    }

    /**
     * Paints a triangle with the current color.
     */
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path triangle = new Path();
        triangle.moveTo(x1, y1);
        triangle.lineTo(x2, y2);
        triangle.lineTo(x3, y3);
        // Final already as first!
        triangle.lineTo(x1, y1);
        canvas.drawPath(triangle, paint);
    }

    Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the blue color component value.
     */
    public int getBlue() {
        return 0xFF & paint.getColor();
    }

    /**
     * Returns the current canvas. Null after release().
     */
    public Canvas getCanvas() {
        return canvas;
    }

    /**
     * Returns the clipped height.
     */
    public int getClipHeight() {
        canvas.getClipBounds(clipBounds);
        return clipBounds.height();
    }
}
