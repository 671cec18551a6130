/*
 * Each getFont call builds a new Paint-backed font; only the default is cached. The constructor
 * maps face, style and size codes to a typeface, an underline flag and one of three pixel sizes,
 * then reads ascent once from the configured paint. The width methods round measured text up to
 * whole pixels.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * The J2ME Font on an android.graphics.Paint. CanvasPainter copies typeface, size and underline
 * from getPaint(). ascent is the positive distance from the baseline to the top of the glyphs,
 * which CanvasPainter's text anchors rely on.
 */
public class FontMetrics {
    public static final int FACE_SYSTEM = 0;
    public static final int FACE_MONOSPACE = 32;
    public static final int FACE_PROPORTIONAL = 64;
    public static final int STYLE_PLAIN = 0;
    public static final int STYLE_BOLD = 1;
    public static final int STYLE_ITALIC = 2;
    public static final int STYLE_UNDERLINED = 4;
    public static final int SIZE_MEDIUM = 0;
    public static final int SIZE_SMALL = 8;
    public static final int SIZE_LARGE = 16;

    private static FontMetrics defaultFont;

    /**
     * Computed once in the constructor from the paint as configured there.
     */
    public int ascent;
    private final Paint paint;
    private final int face;
    private final int style;
    private final int size;

    private FontMetrics(int face, int style, int size) {
        this.face = face;
        this.style = style;
        this.size = size;
        // Any face code other than monospace or proportional, FACE_SYSTEM included, gives the
        // default typeface.
        Typeface family = face == FACE_MONOSPACE ? Typeface.MONOSPACE : face == FACE_PROPORTIONAL ? Typeface.SANS_SERIF : Typeface.DEFAULT;
        // No flags: J2ME draws shapes and text aliased, and CanvasPainter's paint copies these
        // flags (new Paint() would turn anti-aliasing on, smearing 1-pixel lines over two rows).
        paint = new Paint(0);
        // Only the bold and italic bits reach Typeface.create, and the underline bit is applied to
        // the paint below. Style 5 gives a bold typeface with underlining.
        paint.setTypeface(Typeface.create(family, style & (STYLE_BOLD | STYLE_ITALIC)));
        paint.setUnderlineText((style & STYLE_UNDERLINED) != 0);
        // Pixel sizes for the game's 1520x720 logical screen.
        paint.setTextSize(size == SIZE_SMALL ? 20 : size == SIZE_LARGE ? 30 : 24);
        // Android reports ascent as a negative offset above the baseline, so it is negated: a
        // reported -23 is stored as 23.
        ascent = -paint.getFontMetricsInt().ascent;
    }

    /**
     * The J2ME Font.getFont: face, style and size codes as above.
     */
    public static FontMetrics getFont(int face, int style, int size) {
        return new FontMetrics(face, style, size);
    }

    /**
     * The default font (system face, plain, medium).
     */
    public static FontMetrics getInstance() {
        // Created on first use and shared after that, so a change to its paint affects every
        // caller.
        if (defaultFont == null) {
            defaultFont = new FontMetrics(FACE_SYSTEM, STYLE_PLAIN, SIZE_MEDIUM);
        }
        return defaultFont;
    }

    public Paint getPaint() {
        return paint;
    }

    /**
     * The text size in pixels.
     */
    public int getScaledSize() {
        return (int) paint.getTextSize();
    }

    /**
     * The line height in pixels: ascent plus descent.
     */
    public int getHeight() {
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // descent is positive below the baseline and ascent negative above it, so descent 6 and
        // ascent -23 give 29.
        return fm.descent - fm.ascent;
    }

    public int stringWidth(String text) {
        // Rounded up, so a measured 10.2 pixels counts as 11.
        return (int) Math.ceil(paint.measureText(text));
    }

    public int charWidth(char ch) {
        return (int) Math.ceil(paint.measureText(String.valueOf(ch)));
    }

    public int getFace() {
        return face;
    }

    public int getStyle() {
        return style;
    }

    public int getSize() {
        return size;
    }
}
