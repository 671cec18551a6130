/*
 * Records drawing as a list of batches and nested layers, then replays it with OpenGL ES 1.0.
 * Drawing calls go through begin, which closes the open batch when texture, color or primitive
 * mode changes. They append vertices to the shared VertexCache, and finish copies the cache into
 * pooled buffers. clone and the append methods share buffers through copies marked shared, so only
 * the layer that built a batch returns its buffers in release. draw runs on the GL thread and
 * keeps the current texture, transform and clip in SceneCanvas statics.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * One run of a SceneCanvas's recorded drawing that shares a transform (translate, then scale) and a
 * clip. Positions are in canvas units with y negated, the layout SceneCanvas writes its shapes in;
 * image draws take plain y and negate it here. Consecutive triangles of the same texture and color
 * are gathered in the VertexCache and become one GlyphQuad when the batch changes or finish() runs.
 * views holds the GlyphQuads in drawing order, and the layers appended from other canvases.
 */
public class DrawLayer {
	public List views = new ArrayList();
	protected float translateX;
	protected float translateY;
	protected float scale;
	protected ClipRect clip;
	protected VertexCache cache;
	protected SceneCanvas owner;
	/** 0-255, multiplied into every color; set by appendLayerWithValue on its copy. */
	protected int alpha = 255;
	/**
	 * True while the VertexCache holds vertices of the open batch; the three fields below describe
	 * that batch.
	 */
	private boolean pending;
	private GlTexture pendingTexture;
	private int pendingColor;
	private int pendingMode;
	/**
	 * Six texture corners of the current frame as u,v pairs. copyQuad fills them and put reads
	 * them.
	 */
	private final int[] uv = new int[12];

	public DrawLayer(float translateX, float translateY, float scale, ClipRect clip, VertexCache cache) {
		this.translateX = translateX;
		this.translateY = translateY;
		this.scale = scale;
		this.clip = clip;
		this.cache = cache;
	}

	public SceneCanvas getOwner() {
		return owner;
	}

	public void setOwner(SceneCanvas owner) {
		this.owner = owner;
	}

	public ClipRect getClip() {
		return clip;
	}

	public void setClip(ClipRect clip) {
		this.clip = clip;
	}

	public float getScale() {
		return scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getTranslateX() {
		return translateX;
	}

	public void setTranslateX(float x) {
		translateX = x;
	}

	public float getTranslateY() {
		return translateY;
	}

	public void setTranslateY(float y) {
		translateY = y;
	}

	public void offsetX(int dx) {
		translateX += dx;
	}

	public void offsetY(int dy) {
		translateY += dy;
	}

	public boolean isEmpty() {
		return views.isEmpty() && !pending;
	}

	/**
	 * Consecutive calls with the same texture reference, color and mode keep appending to one
	 * batch. Any difference first turns the earlier vertices into their own GlyphQuad.
	 */
	private void begin(GlTexture texture, int color, int mode) {
		if (pending && (pendingTexture != texture || pendingColor != color || pendingMode != mode)) {
			finish();
		}
		pending = true;
		pendingTexture = texture;
		pendingColor = color;
		pendingMode = mode;
	}

	/**
	 * Turns the batch being gathered into a GlyphQuad on pooled buffers.
	 */
	public void finish() {
		// Without an open batch there is nothing to convert, so repeated finish calls do nothing.
		if (!pending) {
			return;
		}
		pending = false;
		int n = cache.count;
		// An open batch that got no vertices adds nothing to views.
		if (n == 0) {
			return;
		}
		GlyphQuad q = new GlyphQuad();
		// Positions take two shorts per vertex, so n vertices need n * 2; an image's six vertices
		// need 12.
		q.handle = BufferPool.acquireHandle(n * 2);
		q.handle.putShorts(cache.positions, 0, n * 2);
		q.handle.rewind();
		// Untextured batches (fills and lines) get no texture-coordinate buffer, and draw turns
		// the coordinate array off for them.
		if (pendingTexture != null) {
			q.buffer = BufferPool.acquireBuffer(n * 2);
			q.buffer.putInts(cache.texCoords, 0, n * 2);
			q.buffer.rewind();
		}
		q.texture = pendingTexture;
		q.color = pendingColor;
		q.mode = pendingMode;
		q.count = n;
		views.add(q);
		// Clearing after the copy lets the next batch start at vertex 0 of the same cache, which
		// clones also point at.
		cache.clear();
	}

	public void fillTriangles(short[] points, int offset, int length, int color) {
		// points holds x,y pairs, so length counts shorts: 6 shorts give three vertices, one
		// triangle. Texture coordinates are 0 since nothing is bound.
		begin(null, color, GL10.GL_TRIANGLES);
		for (int i = offset; i < offset + length; i += 2) {
			cache.add(points[i], points[i + 1], 0, 0);
		}
	}

	public void drawLineStrip(short[] points, int offset, int length, int color) {
		// A line strip must stand alone. The first finish closes any open batch, and the last one
		// stops the next call from joining its points onto this strip.
		finish();
		begin(null, color, GL10.GL_LINE_STRIP);
		for (int i = offset; i < offset + length; i += 2) {
			cache.add(points[i], points[i + 1], 0, 0);
		}
		finish();
	}

	public void addGlyph(QuadBuffer image, int frame, int transform, int x, int y, int flags) {
		drawScaledImage(image, frame, transform, x, y, -1, -1, flags);
	}

	/**
	 * flags is the ARGB color the texture is multiplied by (-1 draws it as is). tW and tH are in the
	 * frame's own orientation, -1 meaning the frame's size; transforms 4-7 turn the frame by 90
	 * degrees, so it covers tH by tW on screen.
	 */
	public void drawScaledImage(QuadBuffer image, int frame, int transform, int x, int y, int tW, int tH, int flags) {
		// With tW and tH at -1 and a 32x16 frame, w=32 and h=16. At x=10, y=5 and transform 0 the
		// quad spans x 10 to 42 and negated y -5 to -21.
		int w = tW != -1 ? tW : image.getWidth(frame);
		int h = tH != -1 ? tH : image.getHeight(frame);
		image.copyQuad(frame, transform, uv, 0);
		begin(image.getTexture(), flags, GL10.GL_TRIANGLES);
		// uv slots 0-5 are the source's bottom-left, bottom-right, top-left, bottom-right,
		// top-left and top-right corners.
		if (transform < 4) {
			int right = x + w, top = -y, bottom = -(y + h);
			put(x, bottom, 0);
			put(right, bottom, 1);
			put(x, top, 2);
			put(right, bottom, 3);
			put(x, top, 4);
			put(right, top, 5);
		} else {
			// Turned clockwise: the source's bottom-left lands top-left, top-right bottom-right.
			int right = x + h, top = -y, bottom = -(y + w);
			put(x, top, 0);
			put(x, bottom, 1);
			put(right, top, 2);
			put(x, bottom, 3);
			put(right, top, 4);
			put(right, bottom, 5);
		}
	}

	/**
	 * The frame stretched over four corners: top-left, top-right, bottom-right, bottom-left.
	 */
	public void drawQuad(QuadBuffer image, int id, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int alpha) {
		image.copyQuad(id, 0, uv, 0);
		// alpha goes into the top byte over white, so alpha 128 gives 0x80FFFFFF: the texture
		// keeps its colors at half opacity.
		begin(image.getTexture(), alpha << 24 | 0xFFFFFF, GL10.GL_TRIANGLES);
		put(x4, -y4, 0);
		put(x3, -y3, 1);
		put(x1, -y1, 2);
		put(x3, -y3, 3);
		put(x1, -y1, 4);
		put(x2, -y2, 5);
	}

	/**
	 * The frame's top-left, top-right and bottom-left corners mapped to the three points.
	 */
	public void drawTriangle(QuadBuffer image, int id, int x1, int y1, int x2, int y2, int x3, int y3, int flags) {
		image.copyQuad(id, 0, uv, 0);
		begin(image.getTexture(), flags, GL10.GL_TRIANGLES);
		// These three vertices form one triangle of a GL_TRIANGLES batch; uv slots 2, 5 and 0 hold
		// the source's top-left, top-right and bottom-left corners.
		put(x1, -y1, 2);
		put(x2, -y2, 5);
		put(x3, -y3, 0);
	}

	private void put(int x, int y, int slot) {
		// A slot's u and v sit at uv[slot*2] and uv[slot*2+1]. The position is stored unchanged,
		// so callers negate y first.
		cache.add(x, y, uv[slot * 2], uv[slot * 2 + 1]);
	}

	/**
	 * Draws a prepared batch (a GlyphCache text entry) in the given color, without taking it over.
	 */
	public void drawDualPaint(GlyphQuad paint, int color) {
		// Finishing first keeps drawing order: anything drawn before this call lands in views
		// ahead of the shared text batch.
		finish();
		// The shared copy gets its own color and leaves the source entry untouched, and release
		// skips its buffers.
		GlyphQuad q = share(paint);
		q.color = color;
		views.add(q);
	}

	public void appendLayer(DrawLayer layer) {
		finish();
		// A clone is stored instead of the layer itself, so batches added to the source layer
		// later do not show up in this replay.
		views.add(layer.clone());
	}

	public void appendLayerWithValue(DrawLayer layer, int alpha) {
		finish();
		DrawLayer copy = layer.clone();
		// Only the copy gets the alpha. draw multiplies it into each batch's alpha: 128 over an
		// opaque batch gives (255*128/255)/255, about 0.5.
		copy.alpha = alpha;
		views.add(copy);
	}

	private static GlyphQuad share(GlyphQuad q) {
		GlyphQuad c = new GlyphQuad();
		c.buffer = q.buffer;
		c.handle = q.handle;
		c.texture = q.texture;
		c.color = q.color;
		c.count = q.count;
		c.mode = q.mode;
		// Marks buffers that belong to another GlyphQuad, so release does not return them to the
		// pool a second time.
		c.shared = true;
		return c;
	}

	/**
	 * A copy with the same transform, clip and owner whose batches refer to this layer's buffers.
	 */
	@Override
	public DrawLayer clone() {
		// Closes the open batch so that it is among the batches the copy shares.
		finish();
		DrawLayer c = new DrawLayer(translateX, translateY, scale, clip, cache);
		c.owner = owner;
		c.alpha = alpha;
		for (int i = 0; i < views.size(); i++) {
			Object o = views.get(i);
			// Nested layers are stored by reference, not cloned again.
			c.views.add(o instanceof GlyphQuad ? share((GlyphQuad) o) : o);
		}
		return c;
	}

	/**
	 * Gives this layer's own buffers back to the pool.
	 */
	public void release() {
		for (int i = 0; i < views.size(); i++) {
			Object o = views.get(i);
			if (o instanceof GlyphQuad && !((GlyphQuad) o).shared) {
				GlyphQuad q = (GlyphQuad) o;
				BufferPool.releaseHandle(q.handle);
				if (q.buffer != null) {
					BufferPool.releaseBuffer(q.buffer);
				}
			}
		}
		// Copies made by clone still point at the buffers just returned, so they must not be drawn
		// after this.
		views.clear();
		pending = false;
	}

	public void draw(GL10 gl) {
		// Closes an open batch so that it is drawn too.
		finish();
		applyState(gl);
		for (int i = 0; i < views.size(); i++) {
			Object o = views.get(i);
			if (o instanceof DrawLayer) {
				((DrawLayer) o).draw(gl);
				// A nested layer sets its own transform and clip, so this layer's state is applied
				// again before its next batch.
				applyState(gl);
				continue;
			}
			GlyphQuad q = (GlyphQuad) o;
			int c = q.color;
			// Batch alpha and layer alpha are multiplied as integers before the float divide.
			// Color 0x80FF0000 at layer alpha 255 gives red 1, green 0, blue 0 and a = 128/255.
			float a = ((c >>> 24) * alpha / 255) / 255f;
			gl.glColor4f(((c >> 16) & 255) / 255f, ((c >> 8) & 255) / 255f, (c & 255) / 255f, a);
			if (q.texture != null) {
				gl.glEnable(GL10.GL_TEXTURE_2D);
				if (SceneCanvas.currentTexture != q.texture) {
					// upload binds, and uploads first when needed.
					q.texture.upload(gl);
					SceneCanvas.currentTexture = q.texture;
				}
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				// Both buffers are rewound because the pointer calls read from the buffer's
				// current position.
				q.buffer.rewind();
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, q.buffer.getFloatBuffer());
			} else {
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			}
			q.handle.rewind();
			gl.glVertexPointer(2, GL10.GL_SHORT, 0, q.handle.getShortBuffer());
			gl.glDrawArrays(q.mode, 0, q.count);
		}
	}

	/**
	 * Sets the model view for this layer's transform and, unless SceneCanvas.clipDisabled, a
	 * viewport and projection covering its clip (or the screen). The SceneCanvas statics cache what
	 * is set; draw(GL10) zeroes cachedScale at the start of each frame, which forces both.
	 */
	private void applyState(GL10 gl) {
		// frameStart also forces the viewport and projection below, even when the clip equals the
		// cached one.
		boolean frameStart = SceneCanvas.cachedScale == 0;
		if (frameStart || SceneCanvas.cachedScale != scale || SceneCanvas.cachedOffsetX != translateX || SceneCanvas.cachedOffsetY != translateY) {
			gl.glMatrixMode(GL10.GL_MODELVIEW);
			gl.glLoadIdentity();
			gl.glScalef(scale, scale, 1f);
			// Scale is applied before the translation, so offsets are in canvas units: translateX
			// 10 at scale 2 moves 20 pixels. translateY is negated to match the negated-y
			// vertices.
			gl.glTranslatef(translateX, -translateY, 0f);
			SceneCanvas.cachedScale = scale;
			SceneCanvas.cachedOffsetX = translateX;
			SceneCanvas.cachedOffsetY = translateY;
		}
		// A null clip matches only a cached null clip. Otherwise ClipRect.equals decides whether
		// the viewport and projection can stay as they are.
		if (SceneCanvas.clipDisabled || (!frameStart && (clip == null ? SceneCanvas.currentClip == null : clip.equals(SceneCanvas.currentClip)))) {
			return;
		}
		int sw = SceneCanvas.screenWidth, sh = SceneCanvas.screenHeight;
		int x = 0, y = 0, w = sw, h = sh;
		if (clip != null) {
			// The clip is scaled to screen pixels: clip 100,50 of size 200x100 at scale 2 gives
			// x=200, y=100, w=400, h=200.
			x = (int) (clip.x * scale);
			y = (int) (clip.y * scale);
			w = (int) (clip.width * scale);
			h = (int) (clip.height * scale);
		}
		// GL counts viewport y from the bottom, so the top-down clip is flipped. With screen
		// height 720, the example above gets viewport y 720-(100+200)=420.
		gl.glViewport(x, sh - (y + h), w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		// After the model-view scale, the projection covers the clip in the same negated-y space
		// the vertices use, so a vertex at (x, -y) lands at pixel (x, y).
		gl.glOrthof(x, x + w, -(y + h), -y, 1024f, -1024f);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		SceneCanvas.currentClip = clip;
	}
}
