/*
 * Tests the J2ME-style drawing layer by painting through CanvasPainter into a 200 x 120 white ARGB
 * Bitmap and reading pixels back. ink() finds the bounding box of a colour, and png() builds tiny
 * images to decode. The cases cover shapes, clips and translation, anchored text, image transforms
 * and alpha, the recording in SceneCanvas and GlyphCache, translucent frames, and TileSet,
 * Animation and ParticleEmitter drawing. Each test starts from the fresh bitmap and painter that
 * whiteScreen() sets up.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The J2ME drawing API over Android's Canvas, drawn into Bitmaps and read back pixel by pixel. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsLayerTest {
    /**
     * J2ME Graphics anchor sums: TOP 16, BASELINE 64 and BOTTOM 32, combined with LEFT 4, HCENTER
     * 1 or RIGHT 8; for example BOTTOM_RIGHT = 32 + 8 = 40.
     */
    static final int TOP_LEFT = 20, BASELINE_LEFT = 68, TOP_HCENTER = 17, BOTTOM_RIGHT = 40, BOTTOM_HCENTER = 33;
    /**
     * Opaque ARGB values in the same form Bitmap.getPixel returns, so pixels compare directly with
     * assertEquals.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF, K = 0xFF000000;

    Bitmap bmp;
    CanvasPainter g;

    /**
     * Runs before each test, so every drawing starts on all-white pixels with a new painter and a
     * saved state.
     */
    @Before public void whiteScreen() {
        bmp = Bitmap.createBitmap(200, 120, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(W);
        g = new CanvasPainter(bmp);
        g.saveState();
    }

    /** Bounding box of the pixels whose colour is near c (null when none). */
    Rect ink(int c) {
        Rect r = null;
        for (int y = 0; y < bmp.getHeight(); y++)
            for (int x = 0; x < bmp.getWidth(); x++) {
                int p = bmp.getPixel(x, y);
                // Nearness is the sum of the red, green and blue differences, kept under 200.
                // White against red scores 0 + 255 + 255 = 510 and is skipped. A blended 0xFF8080
                // against red scores 256, so a faded colour needs its own probe.
                if (Math.abs(Color.red(p) - Color.red(c)) + Math.abs(Color.green(p) - Color.green(c)) + Math.abs(Color.blue(p) - Color.blue(c)) < 200) {
                    // The first match seeds a 1 x 1 Rect and union grows it, so right and bottom
                    // are exclusive, as in Rect itself.
                    if (r == null) r = new Rect(x, y, x + 1, y + 1);
                    else r.union(x, y, x + 1, y + 1);
                }
            }
        return r;
    }

    static byte[] png(int w, int h, int... argb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG at quality 100 is lossless, so decoding gives back exactly these ARGB values.
        Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test public void shapesColoursClipsAndTranslation() {
        g.setColor(0xFF0000);
        g.fillRect(10, 10, 20, 20);
        // fillRect covers exactly w x h, here x 10..29, so the exclusive right edge reads 30.
        assertEquals(new Rect(10, 10, 30, 30), ink(R));
        g.setColor(0x00FF00);
        g.strokeRect(40, 10, 20, 20);                  // J2ME drawRect covers w+1 x h+1 pixels
        // The outline spans pixels 40..60 and 10..30, so right and bottom read 61 and 31; the
        // inside point (50, 20) stays white.
        assertEquals(new Rect(40, 10, 61, 31), ink(G));
        assertEquals(W, bmp.getPixel(50, 20));
        g.setColor(0x0000FF);
        g.drawLine(0, 90, 199, 90);                    // both end points are drawn
        g.drawLine(5, 100, 5, 100);                    // a line to its own start is a dot
        // The horizontal line starts the box at row 90, and the dot at (5, 100) stretches it to an
        // exclusive bottom of 101.
        assertEquals(new Rect(0, 90, 200, 101), ink(B));
        assertEquals(B, bmp.getPixel(5, 100));

        bmp.eraseColor(W);
        g.pushClip(100, 0, 50, 50);                    // setClip, then clipRect narrows it
        g.clipRect(120, 20, 100, 100);
        // Intersecting x 100..150 with 120..220 leaves 120..150, giving left 120 and width 30; y
        // likewise becomes 20..50.
        assertEquals(120, g.getClipLeft());
        assertEquals(30, g.getClipWidth());
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 200, 120);
        assertEquals(new Rect(120, 20, 150, 50), ink(R));
        // Widens the clip to the whole bitmap again before the origin moves.
        g.pushClip(0, 0, 200, 120);
        g.translate(10, 60);                           // later drawing and clips move with the origin
        g.pushClip(0, 0, 20, 20);
        g.setColor(0x00FF00);
        g.fillRect(-5, -5, 100, 100);
        // With the origin at (10, 60), the 20 x 20 clip covers screen x 10..29 and y 60..79, so
        // the oversized fill shows only there.
        assertEquals(new Rect(10, 60, 30, 80), ink(G));
        g.translate(-10, -60);
        g.pushClip(0, 0, 200, 120);
        g.setColor(0x0000FF);
        g.strokeArc(50, 60, 20, 20, 0, 360);           // a ring: its edge is drawn, its centre is not
        g.fillArc(80, 60, 20, 20, 0, 90);              // J2ME: counter-clockwise from 3 o'clock, a pie slice
        Rect arcs = ink(B);
        // The ring spans x 50..69, and the slice's bounding square reaches x 99, so together they
        // cover 50..100 by 60..80.
        assertEquals(new Rect(50, 60, 100, 80), arcs);
        assertEquals(W, bmp.getPixel(60, 70));
        assertEquals(B, bmp.getPixel(91, 69));         // next to the centre, up and right
        // The slice's centre is (90, 70); points below it or to its left lie outside the 0 to 90
        // degree slice and stay white.
        assertEquals(W, bmp.getPixel(91, 71));
        assertEquals(W, bmp.getPixel(89, 69));

        bmp.eraseColor(W);
        GameUtils.applyTo(g, 2, 1);                    // the map's scale (view / frame width)
        g.pushClip(5, 5, 10, 10);
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 100, 100);
        // At scale 2 the clip (5, 5, 10, 10) lands on screen x 10..29 and y 10..29, and the fill
        // is cut to that area.
        assertEquals(new Rect(10, 10, 30, 30), ink(R));
        GameUtils.applyTo(g, 1, 1);
        g.pushClip(0, 0, 200, 120);
        // Back at scale 1, a 1 x 1 fill touches exactly one pixel; the white pixel at (101, 101)
        // shows nothing spilled over.
        g.fillRect(100, 100, 1, 1);
        assertEquals(R, bmp.getPixel(100, 100));
        assertEquals(W, bmp.getPixel(101, 101));
    }

    @Test public void textAnchorsMeasuredByFontMetricsAndOutlined() {
        FontMetrics f = FontMetrics.getInstance();
        g.setTextStyle(f);
        g.setColor(0);
        g.drawString("HHH", 20, 10, TOP_LEFT);        // the top of the font's ascent at y
        Rect top = ink(K);
        // With a TOP anchor the ink ends near 10 + f.ascent, within one pixel; the width may
        // differ from stringWidth by up to 5.
        assertEquals(10 + f.ascent, top.bottom, 1);
        assertEquals(20, top.left, 3);
        assertEquals(f.stringWidth("HHH"), top.width(), 5);
        bmp.eraseColor(W);
        g.drawString("HHH", 20, 80, BASELINE_LEFT);
        // With BASELINE, y is the baseline itself, so the letters' bottom sits at 80.
        assertEquals(80, ink(K).bottom, 1);
        bmp.eraseColor(W);
        g.drawString("HHH", 150, 10, TOP_HCENTER);
        // HCENTER centres the ink on x; the same TOP anchor must give the same bottom as the first
        // string.
        assertEquals(150, ink(K).centerX(), 2);
        assertEquals(top.bottom, ink(K).bottom);

        // A blue background keeps both the black outline and the red text distinguishable by
        // ink().
        bmp.eraseColor(B);
        GameCanvas.outlineMode = 0;
        GameUtil.drawOutlinedString(g, "H", 60, 60, 0xFF0000, 0, TOP_LEFT);
        Rect text = ink(R), outline = ink(K);
        // Widening the red box by one pixel each way must give the black box, so the outline is
        // one pixel thick on every side.
        text.inset(-1, -1);
        assertEquals(text, outline);
    }

    @Test public void imagesDecodedTransformedRegionsAndRgbArrays() {
        int Y = 0xFFFFFF00, C = 0xFF00FFFF;
        byte[] data = png(3, 2, R, G, B, K, Y, C);
        Image img = Image.decode(data, 0, data.length);
        assertEquals(3, img.getWidth());
        // BOTTOM_RIGHT at (100, 50) puts the 3 x 2 image on x 97..99 and y 48..49: its first
        // pixel, red, lands at (97, 48) and its last, cyan, at (99, 49).
        g.drawImage(img, 100, 50, BOTTOM_RIGHT);
        assertEquals(R, bmp.getPixel(97, 48));
        assertEquals(C, bmp.getPixel(99, 49));
        // The region (1,0) 2x2 = {G B / Y C} under each J2ME transform, drawn at (10 + 10t, 10).
        int[] src = {G, B, Y, C};
        for (int t = 0; t < 8; t++)
            g.drawRegion(img, 1, 0, 2, 2, t, 10 + 10 * t, 10, TOP_LEFT);
        for (int t = 0; t < 8; t++)
            for (int sy = 0; sy < 2; sy++)
                for (int sx = 0; sx < 2; sx++) {
                    // transformed gives where source pixel (sx, sy) should land in the copy; for t
                    // = 5, green at (0, 0) goes to (1, 0).
                    int[] d = transformed(t, sx, sy, 2, 2);
                    assertEquals("transform " + t, src[sy * 2 + sx], bmp.getPixel(10 + 10 * t + d[0], 10 + d[1]));
                }
        // Pixels from an RGB array: half-transparent red blends with the white below; without alpha it is opaque.
        int[] half = {0x80FF0000};
        g.drawImage(Image.createRGBImage(half, 1, 1, true), 0, 100, TOP_LEFT);
        g.drawImage(Image.createRGBImage(half, 1, 1, false), 1, 100, TOP_LEFT);
        g.drawPixels(half, 0, 1, 2, 100, 1, 1, true);
        g.drawPixels(half, 0, 1, 3, 100, 1, 1, false);
        // Even x holds the drawings with alpha and odd x the opaque ones. An alpha of 0x80 over
        // white leaves green near 255 x (1 - 128/255), about 127, while red stays 0xFF.
        for (int x = 0; x < 4; x += 2) {
            assertEquals(0xFFFF0000, bmp.getPixel(x + 1, 100));
            assertEquals(0x7F, Color.green(bmp.getPixel(x, 100)), 2);
            assertEquals(0xFF, Color.red(bmp.getPixel(x, 100)));
        }
    }

    @Test public void turnedRegionsAnchorByTheSizeTheyCoverOnScreen() {
        byte[] data = png(3, 1, R, G, B);
        Image img = Image.decode(data, 0, data.length);
        // Transform 5 turns the 3 x 1 region into 1 x 3, and the anchor uses that size:
        // BOTTOM_RIGHT at (150, 100) covers x 149 and y 97..99.
        g.drawRegion(img, 0, 0, 3, 1, 5, 150, 100, BOTTOM_RIGHT);    // turned: 1 wide, 3 high
        // Anchor 3 is HCENTER + VCENTER. A 1 x 3 image centred on (50, 50) covers x 50 and y
        // 49..51, because half of 1 rounds down to 0.
        g.drawRegion(img, 0, 0, 3, 1, 5, 50, 50, 3);                 // centred both ways
        for (int i = 0; i < 3; i++) {
            assertEquals(new int[] {R, G, B}[i], bmp.getPixel(149, 97 + i));
            assertEquals(new int[] {R, G, B}[i], bmp.getPixel(50, 49 + i));
        }
    }

    /** The shorts of the last batch the canvas recorded. */
    static short[] points(SceneCanvas c) {
        // finish closes the open batch so that its quad is in views before the last entry is
        // taken.
        c.currentLayer.finish();
        GlyphQuad q = (GlyphQuad) c.currentLayer.views.get(c.currentLayer.views.size() - 1);
        short[] p = new short[q.count * 2];
        // rewind moves the buffer back to its start so that get copies all count * 2 shorts.
        q.handle.rewind();
        q.handle.getShortBuffer().get(p);
        return p;
    }

    @Test public void glCanvasRecordsRectsArcsRgbBlocksAndText() {
        SceneCanvas c = new SceneCanvas();
        c.strokeRect(10, 20, 30, 40);                  // y is stored negated: bottom edge at 20 + 40 - 1
        // Right is 10 + 30 - 1 = 39 and bottom is 20 + 40 - 1 = 59, stored as -59.
        assertArrayEquals(new short[] {10, -20, 10, -59, 39, -59, 39, -20, 9, -20}, points(c));
        short[] arc = c.buildArcPoints(20, 20, 0, -90);  // clockwise quarter: 3 o'clock down to 6
        // 182 shorts are 91 points for the quarter; shorts 90 and 91 form point 45, the middle
        // one, at (7, -7).
        assertEquals(182, arc.length);
        assertEquals(7, arc[90]);
        assertEquals(-7, arc[91]);
        c.fillArc(0, 0, 20, 20, 0, -90);
        c.setColor(B);
        c.drawPixels(new int[] {R, R, G}, 0, 3, 5, 6, 3, 1, false);   // a run of red, then green
        // Equal neighbours share a run: the two reds form one batch and the green forms its own,
        // so the last batch starts at x 5 + 2 = 7.
        assertEquals(7, points(c)[0]);
        List<?> views = c.currentLayer.views;
        assertEquals(G, ((GlyphQuad) views.get(views.size() - 1)).color);
        assertEquals(R, ((GlyphQuad) views.get(views.size() - 2)).color);
        // The colour getter drops alpha, so setColor(B) reads back as 0x0000FF.
        assertEquals(B & 0xFFFFFF, c.getColorRgb());

        // A glyph atlas one row high that holds "AW": "AI" resets it at 'I' and is laid out again.
        GlyphCache probe = new GlyphCache(Typeface.DEFAULT, 16, 1, 1);
        // The page is exactly as wide as "A" and "W" together and one line high, so it is full
        // after "AW".
        int width = (int) probe.paint.measureText("A") + (int) probe.paint.measureText("W");
        GlyphCache page = new GlyphCache(Typeface.DEFAULT, 16, width, probe.lineHeight);
        page.getTextEntry("AW", 0, 0, false);
        // At six per glyph, a count of 12 means both "A" and "I" were laid out after the reset,
        // not just the "I".
        assertEquals(2 * 6, page.getTextEntry("AI", 5, 0, false).plainQuad.count);
    }

    @Test public void translucentFramesBlendInsideTheirRectAndImagesIgnoreTheColoursAlpha() {
        GameCanvas.viewWidth = 200;
        g.pushClip(0, 0, 200, 120);
        GameUtil.drawFrame(g, 0x80FF0000, 10, 10, 30, 20);   // SceneRenderer's translucent boxes
        // Half-transparent red over white blends to about 0xFF8080 across x 10..39 and y 10..29,
        // the rect it was given.
        assertEquals(new Rect(10, 10, 40, 30), ink(0xFFFF8080));
        assertEquals(0x7F, Color.green(bmp.getPixel(20, 20)), 2);
        g.setColor(0x0000FF);                                  // the caller's clip is back
        g.fillRect(100, 100, 5, 5);
        // A fill outside the frame still draws, showing that the clip after drawFrame is the one
        // set before it.
        assertEquals(B, bmp.getPixel(102, 102));
        g.setColorArgb(0x40, 0, 0, 0);                         // a fade over the screen, then an image on it
        g.fillRect(0, 0, 200, 120);
        byte[] red = png(1, 1, R);
        g.drawImage(Image.decode(red, 0, red.length), 150, 50, TOP_LEFT);
        g.drawRegion(Image.decode(red, 0, red.length), 0, 0, 1, 1, 2, 151, 50, TOP_LEFT);
        g.drawPixels(new int[] {R}, 0, 1, 152, 50, 1, 1, false);
        // The 0x40 black fade darkened the background, yet all three pixels read as pure red, so
        // image, region and pixel drawing ignore the colour's alpha.
        for (int x = 150; x < 153; x++)
            assertEquals(R, bmp.getPixel(x, 50));
    }

    /** Where J2ME's transform t puts the source pixel (sx, sy) of a w x h region. */
    static int[] transformed(int t, int sx, int sy, int w, int h) {
        // Cases 4 to 7 swap the axes, so the result is h wide and w high; for example t = 6 sends
        // (1, 0) of a 2 x 2 region to (0, 0).
        switch (t) {
            case 1: return new int[] {sx, h - 1 - sy};
            case 2: return new int[] {w - 1 - sx, sy};
            case 3: return new int[] {w - 1 - sx, h - 1 - sy};
            case 4: return new int[] {sy, sx};
            case 5: return new int[] {h - 1 - sy, sx};
            case 6: return new int[] {sy, w - 1 - sx};
            case 7: return new int[] {h - 1 - sy, w - 1 - sx};
            default: return new int[] {sx, sy};
        }
    }

    @Test public void spritesTileSetAnimationFramesAndParticles() throws Exception {
        // A TileSet frame queued on the map: anchored bottom-centre at (50, 60).
        TileSet tiles = new TileSet(png(3, 2, R, R, R, G, G, G));
        DrawCommand cmd = new DrawCommand(null);
        cmd.type = 3;
        cmd.content = tiles;
        cmd.anchor = BOTTOM_HCENTER;
        cmd.x = 50;
        cmd.y = 60;
        cmd.draw(g);
        // Anchored bottom-centre at (50, 60), the 3 x 2 frame covers x 49..51 and rows 58..59: red
        // on the upper row, green on the lower.
        assertEquals(new Rect(49, 58, 52, 59), ink(R));
        assertEquals(new Rect(49, 59, 52, 60), ink(G));
        // Scaled (Widget2, GameUtil.drawVerticalStrip): newW x newH is the size on screen, also when turned.
        bmp.eraseColor(W);
        new TileSet(png(2, 1, R, R)).drawScaled(g, 0, 50, 10, 5, TOP_HCENTER, 2, 4);
        // newW 2 and newH 4, anchored top-centre on (50, 10), give columns 49..50 and rows 10..13.
        assertEquals(new Rect(49, 10, 51, 14), ink(R));

        // An Animation (version 1): frame 0 = tile 0 of image 0 turned by 90 degrees at (5, -3);
        // animation 0 = frame 0 moved by (10, -4) for 2 ticks. Its bounds (MapRenderer culls by them)
        // are where it draws.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0x4000 | 1);
        out.writeByte(1);
        // (-3 & 255) keeps only the low 8 bits of the negative offset, so it cannot set bits in
        // the fields shifted above it.
        out.writeInt(5 << 16 | 5 << 8 | (-3 & 255));
        out.writeByte(1);
        out.writeByte(1);
        // (-4 & 1023) likewise keeps the offset within its 10 bits, below the field shifted by 14.
        out.writeInt(10 << 14 | (-4 & 1023) << 4 | 2);
        out.writeByte(1);
        out.writeUTF("a.png");
        Animation anim = new Animation(new TileSet[] {new TileSet(png(2, 1, R, B))}, bytes.toByteArray());
        bmp.eraseColor(W);
        anim.drawFrame(g, 0, 1, 100, 50);
        // The frame offset (5, -3) plus the move (10, -4) places the turned 2 x 1 tile at (115,
        // 43): red there and blue one row below.
        assertEquals(R, bmp.getPixel(115, 43));
        assertEquals(B, bmp.getPixel(115, 44));
        int[] box = anim.getBounds(new int[4], 0);
        // getBounds returns x, y, width and height relative to the draw point; added to (100, 50),
        // they must give the same 1 x 2 box at (115, 43).
        assertEquals(new Rect(115, 43, 116, 45), new Rect(100 + box[0], 50 + box[1], 100 + box[0] + box[2], 50 + box[1] + box[3]));

        // Particles (falling squares) move down by their step on each update.
        GameCanvas.viewWidth = 100;
        GameCanvas.viewHeight = 60;
        // The emitter is built while the view is 100 x 60; the real size is restored before
        // painting.
        ParticleEmitter rain = new ParticleEmitter(ParticleEmitter.KIND_DYNAMIC, 4, 5, 3, 0, 5, 0x0000FF, 0, 0, -1);
        GameCanvas.viewWidth = 200;
        GameCanvas.viewHeight = 120;
        bmp.eraseColor(W);
        rain.paint(g);
        Rect before = ink(B);
        rain.update();
        bmp.eraseColor(W);
        rain.paint(g);
        Rect after = ink(B);
        // One update moves each square 3 pixels down, while the left edge may shift sideways by 4
        // to 6.
        assertEquals(before.top + 3, after.top);
        assertTrue(after.left - before.left >= 4 && after.left - before.left <= 6);
    }
}
