/*
 * Records drawing calls into a list of DrawLayer batches instead of drawing at once, and replays
 * them in draw(GL10). Each layer takes the translation, scale and clip in force when it is
 * created. moveBy, setScale, pushClip and refreshLayer update the current layer in place while it
 * is empty, and otherwise finish it and start a new one through resetLayer. Shapes become short
 * vertex arrays with y negated and go through one static scratch buffer shared by every canvas.
 * Text goes through glyph pages from FontCache, and whole canvases can be merged or copied in as
 * layers.
 */
package unnamed;

import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The canvas for drawing graphical contents.
 */

public class SceneCanvas extends CanvasPainter {
	/**
	 * These static fields are shared by every canvas. draw(GL10) clears the cached texture, offset,
	 * scale and clip ones at the start of each frame.
	 */
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Incremented once per draw(GL10) call.
	 */
	public static int frameCounter;
	public static float cachedOffsetX, cachedOffsetY;
	public static float cachedScale;
	public static GlTexture currentTexture;
	public static int currentTextureId;
	public static ClipRect currentClip;
	protected int textSize;
	/**
	 * Chooses between the two vertex layouts in fillRect.
	 */
	public static boolean clockwise = true;
	/**
	 * Single-entry cache for buildEllipsePoints, keyed by the width and height below; callers get
	 * the shared array back.
	 */
	private int[] ellipseCache;
	private int ellipseCacheA;
	private int ellipseCacheB;
	/**
	 * Single-entry cache for buildArcPoints, keyed by width, height and the normalized start and
	 * sweep.
	 */
	private short[] arcCache;
	private int arcCacheA;
	private int arcCacheB;
	private int arcCacheC;
	private int arcCacheD;
	/**
	 * When true, the drawCanvas* methods throw and drawDualPass invalidates the paint before
	 * recording it.
	 */
	public boolean permanent = false;
	/**
	 * Receives every draw call; replaced by resetLayer.
	 */
	protected DrawLayer currentLayer;
	protected Typeface typeface;
	/**
	 * Drawn in list order by draw(GL10). currentLayer is normally the last entry, which the
	 * drawCanvasAt methods depend on.
	 */
	protected List children = new ArrayList();
	/**
	 * ARGB; every shape and text call draws with it.
	 */
	protected int color;
	/**
	 * Accumulated float offset, copied into each new layer; moveBy adds to it.
	 */
	protected float translateX;
	protected float translateY;
	protected float scale;
	/**
	 * Null means unclipped; clipTest compares draws against it after translation.
	 */
	protected ClipRect clip;
	/**
	 * Used as the anchor or flags argument by drawImageFrame, drawScaledImageFrame and
	 * drawImageTriangle.
	 */
	protected int defaultFlags;
	/**
	 * One VertexCache of 100 shared by every layer this canvas creates.
	 */
	protected VertexCache layerCache;
	/**
	 * True when the current layer already carries this canvas's clip. False when pushClip kept a
	 * layer whose wider clip covers the new one; then clipTest starts a tight layer for draws that
	 * cross the clip.
	 */
	protected boolean dirty;
	/**
	 * Changes how pushClip decides that a rectangle is the full screen and needs no clip.
	 */
	public static boolean clipDisabled;

	public SceneCanvas() {
		setTextStyle(FontMetrics.getInstance());
		color = 0xFFFFFFFF;
		translateX = 0;
		translateY = 0;
		scale = 1;
		clip = null;
		defaultFlags = 0xFFFFFFFF;
		// Must exist before resetLayer, which passes it to the new layer.
		layerCache = new VertexCache(100);
		resetLayer();
		dirty = true;
	}

	/**
	 * Returns one quarter of an ellipse with radii width and height as interleaved x,y pairs. It
	 * steps one unit along the longer radius, so there is one point per unit of it. Example 3,4: x
	 * = round(sqrt((144 - 9i²)/16)) for y = i gives (3,0),(3,1),(3,2),(2,3),(0,4). With both radii
	 * 0 the result is the single point (0,0).
	 */
	private int[] buildEllipsePoints(int width, int height) {
		// Cache hit: the same array is returned, so callers copy it before changing points.
		if (ellipseCache != null && ellipseCacheA == width && ellipseCacheB == height) {
			return ellipseCache;
		}
		float a2 = width * width;
		float b2 = height * height;
		int points[];
		if (width < height) {
			points = new int[(height + 1) * 2];
			points[0] = width;
			points[1] = 0;
			for (int i = 1; i <= height; i++) {
				int col = i * 2;
				points[col + 1] = i;
				// Solves x²/a² + y²/b² = 1 for x at y = i.
				points[col] = (int) Math.round(Math.sqrt(((a2 * b2) - (i * i * a2)) / b2));
			}
		} else {
			points = new int[(width + 1) * 2];
			points[0] = 0;
			points[1] = height;
			for (int i = 1; i <= width; i++) {
				int col = i * 2;
				points[col] = i;
				points[col + 1] = (int) Math.round(Math.sqrt(((a2 * b2) - (i * i * b2)) / a2));
			}
		}
		ellipseCache = points;
		ellipseCacheA = width;
		ellipseCacheB = height;
		return points;
	}

	@Override
	public int getClipWidth() {
		// Without a clip the full screen width is reported whatever the scale.
		if (clip == null) {
			return scale != 1 ? screenWidth : screenWidth;
		}
		return clip.width;
	}

	@Override
	public int getClipLeft() {
		if (clip == null) {
			return 0;
		}
		return clip.x;
	}

	@Override
	public int getClipTop() {
		if (clip == null) {
			return 0;
		}
		return clip.y;
	}

	@Override
	public int getColorRgb() {
		return color & 0x00FFFFFF;
	}

	@Override
	public int getGrayLevel() {
		// Integer mean of the channels, e.g. pure red (255+0+0)/3 = 85.
		return (getRed() + getGreen() + getBlue()) / 3;
	}

	@Override
	public int getGreen() {
		return (color >>> 8) & 0xFF;
	}

	@Override
	public int getRed() {
		return (color >>> 16) & 0xFF;
	}

	/**
	 * Stroke styles are not supported; this always throws.
	 */
	public int getStrokeStyle() {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public int getTranslateX() {
		// Truncates the float offset toward zero.
		return (int) translateX;
	}

	@Override
	public int getTranslateY() {
		return (int) translateY;
	}

	@Override
	public void pushClip(int iX, int iY, int iW, int iH) {
		ClipRect t_clip = null;
		if (clipDisabled || iX > 0 || iY > 0 || iX + iW < screenWidth || iY + iH < screenHeight) {
			if (!clipDisabled || iX > 0 || iY > 0 || iX + iW < screenWidth / scale || iY + iH < screenHeight / scale) {
				t_clip = new ClipRect(iX, iY, iW, iH);
			}
		}
		if (clip == t_clip) {
			return;
		}
		if (clip != null && t_clip != null && clip.equals(t_clip)) {
			return;
		}
		clip = t_clip;
		// A layer with no clip, or with one that contains the new clip, is kept and dirty goes
		// false. clipTest then splits off a tight layer only for draws that cross the new clip.
		if (clipCovers(currentLayer.getClip(), t_clip)) {
			dirty = false;
		} else {
			refreshLayer();
		}
	}

	@Override
	public void setColor(int c) {
		// The shift is arithmetic, so only a zero top byte counts. A color with alpha 0 becomes
		// opaque here; setColorArgb keeps it.
		if ((c >> 24) == 0) {
			c = 0xFF << 24 | c;
		}
		this.color = c;
	}

	@Override
	public void setColorRgb(int r, int g, int b) {
		// Components are OR'ed in unmasked, so each must lie in 0..255.
		color = 0xFF << 24 | r << 16 | g << 8 | b;
	}

	@Override
	public void setColorArgb(int a, int r, int g, int b) {
		// Unlike setColor, alpha 0 is kept here.
		color = a << 24 | r << 16 | g << 8 | b;
	}

	@Override
	public void setTextStyle(FontMetrics c) {
		super.setTextStyle(c);
		// Typeface and size, truncated to int, choose the FontCache page in drawString and
		// drawShadowedString.
		typeface = c.getPaint().getTypeface();
		textSize = (int) c.getPaint().getTextSize();
	}

	@Override
	public void setGray(int c) {
		// Copies the level into R, G and B; for 0..255 the top byte is 0, so setColor makes it
		// opaque, e.g. 0x80 gives 0xFF808080.
		setColor(c | (c << 16 | c << 8));
	}

	public void setStrokeStyle(int c) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	@Override
	public void translate(int x, int y) {
		// Offsets add to the current translation rather than replacing it.
		moveBy(x, y);
	}

	public void draw(GL10 gl) {
		frameCounter++;
		currentTexture = null;
		currentTextureId = 0;
		cachedOffsetX = 0;
		currentClip = null;
		cachedOffsetY = 0;
		// Reset to 0, not 1, along with the other shared per-frame values.
		cachedScale = 0;
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glViewport(0, 0, screenWidth, screenHeight);
		if (currentLayer != null) {
			// The current layer is finished so it is replayed with the others; it stays the
			// current layer afterwards.
			currentLayer.finish();
		}
		for (int li = 0, ll = children.size(); li < ll; li++) {
			DrawLayer layer = (DrawLayer) children.get(li);
			// Empty layers, such as a fresh current layer, are skipped.
			if (layer.isEmpty()) {
				continue;
			}
			layer.draw(gl);
		}
	}

	/**
	 * An empty current layer is reused by giving it the new clip, so no new list entry is made;
	 * otherwise a new layer picks up the clip when it is built. Either way the current layer now
	 * carries this canvas's clip.
	 */
	public void refreshLayer() {
		if (currentLayer.isEmpty()) {
			currentLayer.setClip(clip);
		} else {
			resetLayer();
		}
		dirty = true;
	}

	/**
	 * Returns false when the area lies outside the clip; starts a new layer when the
	 * area is not fully inside the current clip.
	 */
	protected boolean clipTest(int x, int y, int w, int h) {
		// The area is shifted by the translation before testing; width and height are used
		// unscaled.
		if (clip != null && !clip.intersectsArea((int) (x + translateX), (int) (y + translateY), w, h)) {
			return false;
		}
		// Only runs while the layer holds a wider clip; draws wholly inside the clip share that
		// layer. After refreshLayer, dirty is true and this branch no longer runs.
		if (!dirty && clip != null && !clip.containsArea((int) (x + translateX), (int) (y + translateY), w, h)) {
			refreshLayer();
		}
		return true;
	}

	public void reset() {
		// Releases owned layers and empties children; layerCache is kept.
		release();
		setTextStyle(FontMetrics.getInstance());
		color = 0xFFFFFFFF;
		translateX = 0;
		translateY = 0;
		scale = 1;
		clip = null;
		defaultFlags = 0xFFFFFFFF;
		// children is empty here, so the new layer becomes its only entry.
		resetLayer();
		dirty = true;
	}

	/**
	 * Same anchor handling as drawString, but centering and right or bottom alignment move one or
	 * two extra pixels and the clip box is 2 pixels larger. This gives room for the shadow, and
	 * both colors are passed to the glyph page.
	 */
	public void drawShadowedString(String text, int x, int y, int alignment, int color) {
		GlyphCache page = FontCache.getPage(typeface, textSize);
		if (alignment == 0) {
			alignment = 20;
		}
		// Mask 0xD keeps the horizontal bits: 1 centers and 8 right-aligns; the default 20 shifts
		// neither axis.
		if ((alignment & 0xD) == 1) {
			x -= page.measureScaled(text, textSize) / 2 + 1;
		} else if ((alignment & 0xD) == 8) {
			x -= page.measureScaled(text, textSize) + 2;
		}
		if ((alignment & 0x72) == 2) {
			y -= page.scaleToPixels(textSize) / 2 + 1;
		} else if ((alignment & 0x72) == 32) {
			y -= page.scaleToPixels(textSize) + 2;
		} else if ((alignment & 0x72) == 64) {
			throw new IllegalArgumentException("this option is not allowed.");
		}
		if (clip != null && !clipTest(x, y, page.measureScaled(text, textSize) + 2, page.scaleToPixels(textSize) + 2)) {
			return;
		}
		// Here the color parameter, not the field, is forced opaque when its alpha byte is 0.
		if ((color & 0xFF000000) == 0) {
			color = 0xFF << 24 | color;
		}
		page.drawShadowedText(this, text, x, y, color, this.color, textSize);
	}

	@Override
	public void clipRect(int x, int y, int width, int height) {
		// With no clip the rectangle is pushed as given; otherwise it is cut to the current clip
		// first, so nested clips only narrow.
		if (clip == null) {
			pushClip(x, y, width, height);
			return;
		}
		ClipRect iclip = new ClipRect(x, y, width, height);
		iclip.intersectWith(clip);
		pushClip(iclip.x, iclip.y, iclip.width, iclip.height);
	}

	/**
	 * Merges each non-empty layer of source into this canvas's current layer through appendLayer;
	 * children gets no new entries.
	 */
	public void drawCanvas(SceneCanvas source) {
		if (permanent) {
			throw new IllegalArgumentException("this method can't be used in permanent context.");
		}
		for (int i = 0, l = source.children.size(); i < l; i++) {
			DrawLayer layer = (DrawLayer) source.children.get(i);
			if (layer.isEmpty()) {
				continue;
			}
			currentLayer.appendLayer(layer);
		}
	}

	public void drawCanvasWithValue(SceneCanvas source, int a) {
		if (permanent) {
			throw new IllegalArgumentException("this method can't be used in permanent context.");
		}
		for (int i = 0, l = source.children.size(); i < l; i++) {
			DrawLayer layer = (DrawLayer) source.children.get(i);
			if (layer.isEmpty()) {
				continue;
			}
			// Same as drawCanvas, with a passed along to each append.
			currentLayer.appendLayerWithValue(layer, a);
		}
	}

	public void drawDualPass(GlyphQuad paint, int color) {
		if (permanent) {
			// In permanent context the paint's buffer and handle are marked invalid before it is
			// recorded.
			paint.buffer.setValid(false);
			paint.handle.setReady(false);
		}
		currentLayer.drawDualPaint(paint, color);
	}

	@Override
	public void release() {
		for (int li = 0, ll = children.size(); li < ll; li++) {
			DrawLayer layer = (DrawLayer) children.get(li);
			if (layer.getOwner() != this) {
				continue;
			}
			layer.release();
		}
		children.clear();
	}

	public void drawCanvasAt(SceneCanvas source, int tX, int tY) {
		if (permanent) {
			throw new IllegalArgumentException("this method can't be used in permanent context.");
		}
		// currentLayer is the last entry. If it is empty it is removed, so the copies follow
		// earlier content directly, and it is added back at the end below.
		if (currentLayer.isEmpty()) {
			children.remove(children.size() - 1);
		}
		for (int i = 0, l = source.children.size(); i < l; i++) {
			DrawLayer layer = (DrawLayer) source.children.get(i);
			if (layer.isEmpty()) {
				continue;
			}
			// Copies are shifted by tX,tY and take this canvas's current clip, while source keeps
			// its own layers.
			layer = layer.clone();
			layer.offsetX(tX);
			layer.offsetY(tY);
			layer.setClip(clip);
			children.add(layer);
		}
		if (currentLayer.isEmpty()) {
			children.add(currentLayer);
		} else {
			// A non-empty current layer stays before the copies, and a new layer starts after them
			// so later draws land on top.
			resetLayer();
		}
	}

	@Override
	public void strokeArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		if (!clipTest(x, y, width, height)) {
			return;
		}
		// The cached arc is copied because the points are shifted; they are centered on (x, y),
		// with y negated like the other vertices.
		short[] arc = buildArcPoints(width, height, startAngle, arcAngle);
		short shifted[] = new short[arc.length];
		for (int i = 0; i < shifted.length; i += 2) {
			shifted[i] = (short) (arc[i] + x);
			shifted[i + 1] = (short) (-y + arc[i + 1]);
		}
		currentLayer.drawLineStrip(shifted, 0, shifted.length, color);
	}

	public void drawCanvasAtScaled(SceneCanvas source, int tX, int tY) {
		if (permanent) {
			throw new IllegalArgumentException("this method can't be used in permanent context.");
		}
		if (currentLayer.isEmpty()) {
			children.remove(children.size() - 1);
		}
		for (int i = 0, l = source.children.size(); i < l; i++) {
			DrawLayer layer = (DrawLayer) source.children.get(i);
			if (layer.isEmpty()) {
				continue;
			}
			layer = layer.clone();
			layer.offsetX(tX);
			layer.offsetY(tY);
			// Like drawCanvasAt, but the clip is divided by each copy's own scale and truncated,
			// e.g. clip 0,0,480,320 on a scale-2 layer becomes 0,0,240,160.
			ClipRect t_clip = clip;
			if (t_clip == null) {
				layer.setClip(null);
			} else {
				layer.setClip(new ClipRect((int) (t_clip.x / layer.getScale()), (int) (clip.y / layer.getScale()), (int) (clip.width / layer.getScale()),
						(int) (clip.height / layer.getScale())));
			}
			children.add(layer);
		}
		if (currentLayer.isEmpty()) {
			children.add(currentLayer);
		} else {
			resetLayer();
		}
	}

	@Override
	public void drawChar(char character, int x, int y, int anchor) {
		drawString(new String(new char[] { character }), x, y, anchor);
	}

	public void drawImageFrame(QuadBuffer image, int frame, int transformId, int tX, int tY) {
		// defaultFlags is passed as the anchor.
		drawImageChecked(image, frame, transformId, tX, tY, defaultFlags);
	}

	@Override
	public void drawChars(char[] data, int offset, int length, int x, int y, int anchor) {
		drawString(new String(data, offset, length), x, y, anchor);
	}

	public void drawImageChecked(QuadBuffer image, int frame, int transformId, int tX, int tY, int anchor) {
		if (clip != null) {
			// Transform ids 4 and above swap width and height for the clip box; tX,tY is used as
			// its top-left corner.
			int width = transformId >= 4 ? image.getHeight(frame) : image.getWidth(frame);
			int height = transformId >= 4 ? image.getWidth(frame) : image.getHeight(frame);
			if (!clipTest(tX, tY, width, height)) {
				return;
			}
		}
		currentLayer.addGlyph(image, frame, transformId, tX, tY, anchor);
	}

	@Override
	public void drawImage(Image im, int x, int y, int anchor) {
		// Image-based calls are not supported; only QuadBuffer frames can be drawn.
		throw new IllegalArgumentException("this method can't be used.");
	}

	public void drawScaledImageFrame(QuadBuffer image, int frame, int transformId, int tX, int tY, int tW, int tH) {
		drawScaledImageChecked(image, frame, transformId, tX, tY, tW, tH, defaultFlags);
	}

	@Override
	public void drawImageScaled(Image im, int x, int y, int anchor, float alpha) {
		throw new IllegalArgumentException("this method can't be used.");
	}

	public void drawScaledImageChecked(QuadBuffer image, int frame, int transformId, int tX, int tY, int tW, int tH, int flags) {
		if (clip != null) {
			int desiredWidth, desiredHeight;
			if (transformId >= 4) {
				// -1 means the frame's own size in that direction. Example: transform 5, tW -1, tH
				// 30, frame 40x20 gives a box 30 wide, 40 high.
				desiredWidth = tH != -1 ? tH : image.getHeight(frame);
				desiredHeight = tW != -1 ? tW : image.getWidth(frame);
			} else {
				desiredWidth = tW != -1 ? tW : image.getWidth(frame);
				desiredHeight = tH != -1 ? tH : image.getHeight(frame);
			}
			if (!clipTest(tX, tY, desiredWidth, desiredHeight)) {
				return;
			}
		}
		currentLayer.drawScaledImage(image, frame, transformId, tX, tY, tW, tH, flags);
	}

	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		// The screen-sized test only lets a pending tight layer start; its result is ignored, so
		// the line is always recorded.
		clipTest(0, 0, screenWidth, screenHeight);
		shortScratch[0] = (short) x1;
		shortScratch[1] = (short) -y1;
		shortScratch[2] = (short) x2;
		shortScratch[3] = (short) -y2;
		currentLayer.drawLineStrip(shortScratch, 0, 4, color);
	}

	public void drawImageQuad(QuadBuffer image, int id, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int alpha) {
		// No clip test is made; the quad goes straight to the layer.
		currentLayer.drawQuad(image, id, x1, y1, x2, y2, x3, y3, x4, y4, alpha);
	}

	@Override
	public void drawPixels(int[] rgb, int offset, int stride, int tX, int tY, int width, int height, boolean processAlpha) {
		// Null data or an empty area draws nothing.
		if (rgb == null || width <= 0 || height <= 0) {
			return;
		}
		// Above 16384 pixels the uniformity check samples every step-th column, e.g. 200x100 gives
		// step 1 + 20000/256 = 79. Only sampled pixels decide that the block is uniform.
		int step = width * height > 16384 ? 1 + width * height / 256 : 1;
		int test = rgb[offset];
		boolean simple = true;
		for (int y = 0; y < height; y++) {
			for (int x = 0, indexBase = offset + y * stride; x < width; x += step) {
				if (rgb[indexBase + x] != test) {
					simple = false;
					break;
				}
			}
			if (!simple) {
				break;
			}
		}
		if (!simple) {
			int region[] = new int[width * height];
			for (int y = 0; y < height; y++) {
				System.arraycopy(rgb, offset + y * stride, region, y * width, width);
			}
			// Layers draw no Image, so each run of equal pixels along a row is filled as a rect in
			// its color, with alpha as for a uniform block. The current color is restored afterwards.
			int color = this.color;
			for (int i = 0, run; i < region.length; i += run) {
				// A run stops at a row end or a color change, e.g. row A,A,B yields rects of width
				// 2 and 1.
				for (run = 1; (i + run) % width != 0 && region[i + run] == region[i]; run++) {
				}
				// Without processAlpha every pixel is drawn opaque; fully transparent runs are
				// skipped.
				int a = processAlpha ? (region[i] >>> 24) & 0xFF : 0xFF;
				if (a != 0) {
					setColorArgb(a, region[i] >> 16 & 0xFF, region[i] >> 8 & 0xFF, region[i] & 0xFF);
					fillRect(tX + i % width, tY + i / width, run, 1);
				}
			}
			this.color = color;
			return;
		}
		// Uniform block: one fillRect in the sampled color, then the previous color is restored.
		int a = processAlpha ? (test >>> 24) & 0xFF : 0xFF;
		if (a == 0) {
			return;
		}
		int color = this.color;
		setColorArgb(a, test >> 16 & 0xFF, test >> 8 & 0xFF, test & 0xFF);
		fillRect(tX, tY, width, height);
		this.color = color;
	}

	public void drawImageTriangle(QuadBuffer image, int id, int x1, int y1, int x2, int y2, int x3, int y3) {
		// No clip test; defaultFlags is passed through.
		currentLayer.drawTriangle(image, id, x1, y1, x2, y2, x3, y3, defaultFlags);
	}

	@Override
	public void strokeRect(int x, int y, int width, int height) {
		// Draws a closed line strip of five points around the rectangle.
		if (!clipTest(x, y, width, height)) {
			return;
		}
		y = -y;
		height = -height;
		// y and height are negated, so + 1 puts the bottom edge at y + height - 1, like the right.
		shortScratch[0] = (short) x;
		shortScratch[1] = (short) y;
		shortScratch[2] = (short) x;
		shortScratch[3] = (short) (y + height + 1);
		shortScratch[4] = (short) (x + width - 1);
		shortScratch[5] = (short) (y + height + 1);
		shortScratch[6] = (short) (x + width - 1);
		shortScratch[7] = (short) y;
		// The strip ends at x - 1, one pixel past its starting corner.
		shortScratch[8] = (short) (x - 1);
		shortScratch[9] = (short) y;
		currentLayer.drawLineStrip(shortScratch, 0, 10, color);
	}

	/**
	 * Returns arcAngle + 1 points, one per degree, relative to the centre, with radii width/2 and
	 * height/2 and y pointing up; callers negate y. Example 100x50 from 0 for 90 gives (50,0)
	 * through (0,25). Values are truncated toward zero by the short cast. A negative remainder
	 * from % 360 gives the same cos and sin.
	 */
	public short[] buildArcPoints(int width, int height, int startAngle, int arcAngle) {
		// A negative arc sweeps clockwise; the same points run counter-clockwise from its far end.
		if (arcAngle < 0) {
			startAngle += arcAngle;
			arcAngle = -arcAngle;
		}
		if (arcCache != null && arcCacheA == width && arcCacheB == height && arcCacheC == startAngle && arcCacheD == arcAngle) {
			return arcCache;
		}
		short arc[] = new short[(arcAngle + 1) * 2];
		int xCircleOrigin = width / 2;
		int yCircleOrigin = height / 2;
		for (int i = 0; i <= arcAngle; i++) {
			double angle = (((i + startAngle) % 360) * Math.PI) / 180;
			arc[i * 2] = (short) (xCircleOrigin * Math.cos(angle));
			arc[i * 2 + 1] = (short) (yCircleOrigin * Math.sin(angle));
		}
		arcCache = arc;
		arcCacheA = width;
		arcCacheB = height;
		arcCacheC = startAngle;
		arcCacheD = arcAngle;
		return arc;
	}

	@Override
	public void drawRegion(Image image, int tX, int tY, int x, int y, int width, int height, int scaleX, int scaleY) {
		// Region drawing from Image is not supported.
		throw new IllegalArgumentException("this method can't be used.");
	}

	public int getVertexCount() {
		int total = 0;
		// Sums the size of every layer's views list.
		for (int i = 0; i < children.size(); i++) {
			DrawLayer layer = (DrawLayer) children.get(i);
			total += layer.views.size();
		}
		return total;
	}

	@Override
	public void strokeRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		if (!clipTest(x, y, width, height)) {
			return;
		}
		// Straight edges are inset by the arc sizes; the right and bottom edges sit at width - 1
		// and height - 1.
		drawLine(x + arcWidth, y, x - arcWidth + width, y);
		drawLine(x + arcWidth, y + height - 1, x - arcWidth + width, y + height - 1);
		drawLine(x, y + arcHeight, x, y + height - arcHeight);
		drawLine(x + width - 1, y + arcHeight, x + width - 1, y + height - arcHeight);
		int ellipse[] = buildEllipsePoints(arcWidth, arcHeight);
		// A new array, because the cached ellipse points are shared.
		short light[] = new short[ellipse.length];
		int i;
		for (i = 0; i < light.length; i += 2) {
			// Top-left corner: points are mirrored left and up from the corner centre.
			light[i] = (short) ((x + arcWidth) - ellipse[i]);
			light[i + 1] = (short) (-(y + arcHeight) + ellipse[i + 1]);
		}
		currentLayer.drawLineStrip(light, 0, light.length, color);
		for (i = 0; i < light.length; i += 2) {
			// Top-right corner: mirrored right, with -1 to meet the right edge.
			light[i] = (short) (ellipse[i] + (x + width - arcWidth) - 1);
			light[i + 1] = (short) (-(y + arcHeight) + ellipse[i + 1]);
		}
		currentLayer.drawLineStrip(light, 0, light.length, color);
		for (i = 0; i < light.length; i += 2) {
			light[i] = (short) ((x + arcWidth) - ellipse[i]);
			// Bottom corners add the ellipse y in screen terms, so they bend downward.
			light[i + 1] = (short) (-(y + height - arcHeight - 1) - ellipse[i + 1]);
		}
		currentLayer.drawLineStrip(light, 0, light.length, color);
		for (i = 0; i < light.length; i += 2) {
			light[i] = (short) (ellipse[i] + (x + width - arcWidth) - 1);
			light[i + 1] = (short) (-(y + height - arcHeight - 1) - ellipse[i + 1]);
		}
		currentLayer.drawLineStrip(light, 0, light.length, color);
	}

	public int getChildCount() {
		return children.size();
	}

	@Override
	public void drawString(String text, int x, int y, int anchor) {
		GlyphCache page = FontCache.getPage(typeface, textSize);
		if (anchor == 0) {
			// Anchor 0 means 20, which shifts neither axis.
			anchor = 20;
		}
		// Example: text 60 wide and 20 high with anchor 8|32 moves x by -60 and y by -20.
		if ((anchor & 0xD) == 1) {
			x -= page.measureScaled(text, textSize) / 2;
		} else if ((anchor & 0xD) == 8) {
			x -= page.measureScaled(text, textSize);
		}
		if ((anchor & 0x72) == 2) {
			y -= page.scaleToPixels(textSize) / 2;
		} else if ((anchor & 0x72) == 32) {
			y -= page.scaleToPixels(textSize);
		} else if ((anchor & 0x72) == 64) {
			throw new IllegalArgumentException("this option is not allowed.");
		}
		// Text fully outside the clip is dropped before any glyph is drawn.
		if (clip != null && !clipTest(x, y, page.measureScaled(text, textSize), page.scaleToPixels(textSize))) {
			return;
		}
		page.drawText(this, text, x, y, this.color, textSize);
	}

	@Override
	public void drawSubstring(String text, int offset, int end, int x, int y, int anchor) {
		// end is exclusive, as in String.substring.
		drawString(text.substring(offset, end), x, y, anchor);
	}

	public float getScale() {
		return scale;
	}

	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
		// Fans triangles from (x, y) to each pair of neighbouring arc points; the arc y is
		// subtracted because fillTriangle negates again.
		if (!clipTest(x, y, width, height)) {
			return;
		}
		short arc[] = buildArcPoints(width, height, startAngle, arcAngle);
		for (int i = 0, l = arc.length / 2; i < l - 1; i++) {
			// Neighbouring points that truncated to the same spot would make an empty triangle and
			// are skipped.
			if (arc[i * 2] != arc[(i + 1) * 2] || arc[i * 2 + 1] != arc[(i + 1) * 2 + 1]) {
				fillTriangle(x, y, x + arc[i * 2], y - arc[i * 2 + 1], x + arc[i * 2 + 2], y - arc[i * 2 + 3]);
			}
		}
	}

	protected boolean clipCovers(ClipRect big, ClipRect small) {
		// A clip-free layer covers anything, and a clipped one never covers an unclipped request.
		if (big == null) {
			return true;
		}
		if (small == null) {
			return false;
		}
		return big.containsRectangle(small);
	}

	@Override
	public void fillRect(int x, int y, int width, int height) {
		if (!clipTest(x, y, width, height)) {
			return;
		}
		y = -y;
		height = -height;
		// With clockwise the right edge is x + width - 1, otherwise x + width. Example:
		// fillRect(10,20,5,3) clockwise spans x 10..14 and negated y -20..-23.
		if (clockwise) {
			shortScratch[0] = (short) x;
			shortScratch[1] = (short) y;
			shortScratch[2] = (short) x;
			shortScratch[3] = (short) (y + height);
			shortScratch[4] = (short) (x + width - 1);
			shortScratch[5] = (short) y;
			shortScratch[6] = (short) x;
			shortScratch[7] = (short) (y + height);
			shortScratch[8] = (short) (x + width - 1);
			shortScratch[9] = (short) y;
			shortScratch[10] = (short) (x + width - 1);
			shortScratch[11] = (short) (y + height);
		} else {
			shortScratch[0] = (short) x;
			shortScratch[1] = (short) y;
			shortScratch[2] = (short) x;
			shortScratch[3] = (short) (y + height);
			shortScratch[4] = (short) (x + width);
			shortScratch[5] = (short) y;
			shortScratch[6] = (short) x;
			shortScratch[7] = (short) (y + height);
			shortScratch[8] = (short) (x + width);
			shortScratch[9] = (short) y;
			shortScratch[10] = (short) (x + width);
			shortScratch[11] = (short) (y + height);
		}
		currentLayer.fillTriangles(shortScratch, 0, 12, color);
	}

	/**
	 * Finishes the old layer, then builds one from the current translation, scale and clip and
	 * appends it. This keeps currentLayer last in children; callers set dirty themselves.
	 */
	protected void resetLayer() {
		if (currentLayer != null) {
			currentLayer.finish();
		}
		currentLayer = new DrawLayer(translateX, translateY, scale, clip, layerCache);
		currentLayer.setOwner(this);
		children.add(currentLayer);
	}

	@Override
	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
		// Top and bottom bands lie between the corners, and the middle band spans the full width;
		// each is clip-tested on its own.
		fillRect(x + arcWidth, y, width - arcWidth - arcWidth, arcHeight);
		fillRect(x + arcWidth, y + height - arcHeight, width - arcWidth - arcWidth, arcHeight);
		fillRect(x, y + arcHeight, width, height - arcHeight - arcHeight);
		// Each corner is a triangle fan from its centre over the shared quarter-ellipse points;
		// the fans are not clip-tested.
		int ellipse[] = buildEllipsePoints(arcWidth, arcHeight);
		int i, l = ellipse.length / 2;
		for (i = 0; i < l - 1; i++) {
			fillTriangle(x + arcWidth, y + arcHeight, x + arcWidth - ellipse[i * 2], y + arcHeight - ellipse[i * 2 + 1], x + arcWidth - ellipse[i * 2 + 2],
					y + arcHeight - ellipse[i * 2 + 3]);
		}
		for (i = 0; i < l - 1; i++) {
			fillTriangle(x + width - arcWidth, y + arcHeight, x + width - arcWidth + ellipse[i * 2], y + arcHeight - ellipse[i * 2 + 1], x + width - arcWidth
					+ ellipse[i * 2 + 2], y + arcHeight - ellipse[i * 2 + 3]);
		}
		for (i = 0; i < l - 1; i++) {
			fillTriangle(x + arcWidth, y + height - arcHeight, x + arcWidth - ellipse[i * 2], y + height - arcHeight + ellipse[i * 2 + 1], x + arcWidth - ellipse[i * 2
					+ 2], y + height - arcHeight + ellipse[i * 2 + 3]);
		}
		for (i = 0; i < l - 1; i++) {
			fillTriangle(x + width - arcWidth, y + height - arcHeight, x + width - arcWidth + ellipse[i * 2], y + height - arcHeight + ellipse[i * 2 + 1], x
					+ width - arcWidth + ellipse[i * 2 + 2], y + height - arcHeight + ellipse[i * 2 + 3]);
		}
	}

	public void setDefaultFlags(int flags) {
		// Read by drawImageFrame, drawScaledImageFrame and drawImageTriangle.
		this.defaultFlags = flags;
	}

	@Override
	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		// No clip test; y is negated like every other vertex.
		shortScratch[0] = (short) x1;
		shortScratch[1] = (short) -y1;
		shortScratch[2] = (short) x2;
		shortScratch[3] = (short) -y2;
		shortScratch[4] = (short) x3;
		shortScratch[5] = (short) -y3;
		currentLayer.fillTriangles(shortScratch, 0, 6, color);
	}

	public void setScale(float f) {
		scale = f;
		// An empty layer takes the new scale in place; otherwise a new layer starts with it, and
		// the clip is left unchanged.
		if (currentLayer.getScale() != scale) {
			if (currentLayer.isEmpty()) {
				currentLayer.setScale(scale);
			} else {
				resetLayer();
				dirty = true;
			}
		}
	}

	public void moveBy(float x, float y) {
		translateX += x;
		translateY += y;
		// Float comparison, so any change at all, even fractional, splits a non-empty layer.
		if (currentLayer.getTranslateX() != translateX || currentLayer.getTranslateY() != translateY) {
			if (currentLayer.isEmpty()) {
				currentLayer.setTranslateX(translateX);
				currentLayer.setTranslateY(translateY);
			} else {
				resetLayer();
				dirty = true;
			}
		}
	}

	@Override
	public int getBlue() {
		return color & 0xFF;
	}

	@Override
	public int getClipHeight() {
		if (clip == null) {
			// Without a clip the full screen height is reported whatever the scale.
			return scale != 1 ? screenHeight : screenHeight;
		}
		return clip.height;
	}

	/**
	 * Copies style, color, translation, scale, defaultFlags and a separate ClipRect copy. No
	 * layers are copied, permanent stays false, and the new canvas gets its own VertexCache and
	 * one empty layer.
	 */
	public SceneCanvas(SceneCanvas canvas) {
		setTextStyle(canvas.getTextStyle());
		color = canvas.color;
		translateX = canvas.translateX;
		translateY = canvas.translateY;
		scale = canvas.scale;
		if (canvas.clip != null) {
			clip = new ClipRect(canvas.clip.x, canvas.clip.y, canvas.clip.width, canvas.clip.height);
		}
		defaultFlags = canvas.defaultFlags;
		layerCache = new VertexCache(100);
		resetLayer();
		dirty = true;
	}

	/**
	 * Shared by every canvas and overwritten by each shape call: fillRect uses 12 entries,
	 * strokeRect 10, fillTriangle 6 and drawLine 4.
	 */
	protected static short[] shortScratch = new short[24];
}
