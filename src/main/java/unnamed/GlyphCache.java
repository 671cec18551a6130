/*
 * Renders text through one OpenGL texture atlas of glyphs drawn with an Android Paint.
 * getTextEntry turns each distinct string into a CachedText whose quads point into the atlas,
 * calling cacheChar for missing chars; cacheChar draws the glyph into a bitmap and queues it, and
 * upload later copies the queue into the texture on the GL side. Cached strings live in a HashMap
 * and in a circular list ordered by use, from which stale entries are evicted and their buffers
 * returned to BufferPool. drawText and drawShadowedText place a cached string at any position and
 * size by moving and scaling the canvas.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.opengl.GLUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

public class GlyphCache extends GlTexture
{
	/**
	 * Indexed by a char's 16-bit code; holds that glyph's quad index in packer, or -1 when it is
	 * not in the atlas. 65536 slots cover every char value.
	 */
	protected short[] charIndexMap;
	protected HashMap entries;
	/**
	 * Most recently used entry of the ring, or null when nothing is cached. Following prev leads
	 * to older entries, and headEntry.next is the oldest.
	 */
	protected CachedText headEntry;

	/**
	 * Glyph bitmaps waiting for upload, with their atlas x and y at the same index in pendingX and
	 * pendingY; all three lists are changed only while holding the pendingBitmaps lock.
	 */
	protected List pendingBitmaps;
	protected List pendingX;
	protected List pendingY;
	protected Paint paint;
	protected Typeface typeface;
	protected int fontSize;
	protected int lineHeight;
	protected int baseline;
	protected transient Canvas drawCanvas;
	protected QuadBuffer packer;
	/**
	 * Top-left of the next free glyph slot; glyphs fill rows of lineHeight from left to right.
	 */
	protected int cursorX;
	protected int cursorY;

	public GlyphCache(Typeface typeface, int size, int texWidth, int texHeight)
	{
		this.pendingBitmaps = new ArrayList();
		this.pendingX = new ArrayList();
		this.pendingY = new ArrayList();

		this.drawCanvas = new Canvas();

		this.headEntry = null;
		this.entries = new HashMap();

		this.width = texWidth;
		this.height = texHeight;
		this.uploaded = false;
		this.typeface = typeface;
		this.fontSize = size;

		this.paint = new Paint();
		this.paint.setTypeface(typeface);
		this.paint.setAntiAlias(true);
		this.paint.setColor(-1);
		this.paint.setTextSize(size);

		Paint.FontMetricsInt metrics = this.paint
				.getFontMetricsInt();
		// Example: metrics top -20 and bottom 5 give lineHeight 25 and baseline 20, so text drawn
		// at y 20 fits a 25-pixel cell.
		this.lineHeight = (metrics.bottom - metrics.top);
		this.baseline = (-metrics.top);

		this.cursorX = 0;
		this.cursorY = 0;

		this.charIndexMap = new short[65536];
		Arrays.fill(this.charIndexMap, (short) -1);
		this.packer = new QuadBuffer(this, 100);
	}

	@Override
	public void upload(GL10 gl)
	{
		if (!this.uploaded) {
			// The first call allocates texture storage with no pixel data; glyph pixels arrive
			// later through texSubImage2D.
			int[] handles = new int[1];
			gl.glGenTextures(1, handles, 0);
			this.textureId = handles[0];
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

			gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, this.width, this.height,
					0, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, null);

			this.uploaded = true;
			// Counts textures currently uploaded; release subtracts one again.
			FontCache.textCount += 1;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, this.textureId);
		}

		// Each queued glyph is copied to its atlas position and the queue is emptied, so every
		// bitmap reaches the texture once.
		synchronized (this.pendingBitmaps) {
			if (this.pendingBitmaps.size() > 0) {
				for (int i = 0; i < this.pendingBitmaps.size(); i++) {
					Bitmap bmp = (Bitmap) this.pendingBitmaps.get(i);
					GLUtils.texSubImage2D(GL10.GL_TEXTURE_2D, 0, ((Integer) this.pendingX
							.get(i)).intValue(), ((Integer) this.pendingY
							.get(i)).intValue(), bmp);
				}

				this.pendingBitmaps.clear();
				this.pendingX.clear();
				this.pendingY.clear();
			}
		}
	}

	@Override
	public void release(GL10 gl)
	{
		if ((this.uploaded) && (gl != null)) {
			gl.glEnable(GL10.GL_TEXTURE_2D);
			int[] handles = new int[1];
			handles[0] = this.textureId;
			gl.glDeleteTextures(1, handles, 0);
			this.uploaded = false;
			FontCache.textCount -= 1;
		}
		// Cached entries are freed whether or not a texture was uploaded.
		clearEntries();
	}

	protected boolean cacheChar(char character)
	{
		String single = "" + character;
		int glyphWidth = (int) this.paint.measureText(single);

		// Example: width 256, cursorX 240 and a glyph 20 wide give 260, past 256, so the glyph
		// starts a new row.
		if (this.cursorX + glyphWidth > this.width) {
			this.cursorX = 0;
			this.cursorY += this.lineHeight;
		}

		// atlas is full: reset it and drop every cached entry
		if (this.cursorY + this.lineHeight > this.height) {
			this.cursorX = 0;
			this.cursorY = 0;

			Arrays.fill(this.charIndexMap, (short) -1);
			synchronized (this.pendingBitmaps) {
				this.pendingBitmaps.clear();
				this.pendingX.clear();
				this.pendingY.clear();
			}
			this.packer.clear();
			clearEntries();
			// false tells getTextEntry the char was not cached and its layout must restart on the
			// emptied atlas.
			return false;
		}

		Bitmap glyphBitmap = Bitmap.createBitmap(glyphWidth, this.lineHeight,
				Bitmap.Config.ARGB_8888);
		this.drawCanvas.setBitmap(glyphBitmap);
		this.drawCanvas.drawText(single, 0.0F, this.baseline, this.paint);

		synchronized (this.pendingBitmaps) {
			this.pendingBitmaps.add(glyphBitmap);
			this.pendingX.add(Integer.valueOf(this.cursorX));
			this.pendingY.add(Integer.valueOf(this.cursorY));
		}

		// Storing the quad index marks the char as cached for later lookups.
		this.charIndexMap[(character & 0xFFFF)] = ((short) this.packer
				.addQuad(this.cursorX, this.cursorY, glyphWidth,
						this.lineHeight));
		this.cursorX += glyphWidth;
		return true;
	}

	protected void clearEntries()
	{
		if (this.headEntry == null)
			return;

		CachedText current = this.headEntry;
		// Walks the ring through prev from headEntry until it returns there, releasing each
		// entry's plain and outline buffers and handles.
		do {
			BufferPool.releaseBuffer(current.plainQuad.buffer);
			BufferPool.releaseHandle(current.plainQuad.handle);

			if (current.outlineQuad != null) {
				BufferPool.releaseBuffer(current.outlineQuad.buffer);
				BufferPool.releaseHandle(current.outlineQuad.handle);
			}

			current = current.prev;
		} while (current != this.headEntry);

		this.headEntry = null;
		this.entries.clear();
	}

	protected void layoutText(CachedText entry)
	{
		int charCount = entry.label.length();
		DrawLayer builder = new DrawLayer(0.0F, 0.0F, 1.0F, null, new VertexCache(
				charCount * 16));

		// Starting at the entry's own x and y puts the outline on the same origin as plainQuad.
		int advance = entry.x;
		int top = entry.y;

		// eight offset copies around each glyph form the outline
		for (int i = 0; i < charCount; i++) {
			int idx = entry.label.charAt(i) & 0xFFFF;
			int quadId = this.charIndexMap[idx] & 0xFFFF;

			builder.addGlyph(this.packer, quadId, 0, advance - 1, top - 1, -1);
			builder.addGlyph(this.packer, quadId, 0, advance, top - 1, -1);
			builder.addGlyph(this.packer, quadId, 0, advance + 1, top - 1, -1);

			builder.addGlyph(this.packer, quadId, 0, advance - 1, top, -1);
			builder.addGlyph(this.packer, quadId, 0, advance + 1, top, -1);

			builder.addGlyph(this.packer, quadId, 0, advance - 1, top + 1, -1);
			builder.addGlyph(this.packer, quadId, 0, advance, top + 1, -1);
			builder.addGlyph(this.packer, quadId, 0, advance + 1, top + 1, -1);

			// Advances by the glyph's quad width, the same step getTextEntry uses, so outline and
			// plain glyphs stay aligned.
			advance += this.packer.getWidth(quadId);
		}

		builder.finish();
		// The outline goes in outlineQuad, next to the plain glyphs in plainQuad.
		entry.outlineQuad = ((GlyphQuad) builder.views.get(0));
	}

	public void drawShadowedText(SceneCanvas canvas, String text, int x, int y,
			int shadowColor, int textColor, int size)
	{
		if ((text == null) || (text.length() == 0))
			return;

		// Both passes are drawn one pixel right and down from x,y.
		int offsetX = x + 1;
		int offsetY = y + 1;
		CachedText entry = getTextEntry(text, offsetX, offsetY, true);

		if (size == this.fontSize) {
			// Quads were built at entry.x,entry.y on first use, so the canvas is moved by the
			// difference and moved back afterwards. Example: built at 10,10 and drawn at 30,40
			// moves by 20,30.
			canvas.translate(offsetX - entry.x, offsetY - entry.y);
			// The outline is drawn in shadowColor first, then the plain glyphs over it in
			// textColor.
			canvas.drawDualPass(entry.outlineQuad, shadowColor);
			canvas.drawDualPass(entry.plainQuad, textColor);
			canvas.translate(entry.x - offsetX, entry.y - offsetY);
		} else {
			float previousScale = canvas.getScale();
			// Example: size 12 with fontSize 24 gives 0.5; the move subtracts entry.x*0.5 because
			// the quads' own coordinates shrink with the scale.
			float targetScale = (float) size / this.fontSize;

			canvas.moveBy(offsetX - entry.x * targetScale, offsetY - entry.y
					* targetScale);
			canvas.setScale(previousScale * targetScale);
			canvas.drawDualPass(entry.outlineQuad, shadowColor);
			canvas.drawDualPass(entry.plainQuad, textColor);
			canvas.setScale(previousScale);
			canvas.moveBy(-offsetX + entry.x * targetScale, -offsetY + entry.y
					* targetScale);
		}
	}

	public void drawText(SceneCanvas canvas, String text, int x, int y,
			int color, int size)
	{
		if ((text == null) || (text.length() == 0)) {
			return;
		}
		CachedText entry = getTextEntry(text, x, y, false);

		if (size == this.fontSize) {
			canvas.translate(x - entry.x, y - entry.y);
			canvas.drawDualPass(entry.plainQuad, color);
			canvas.translate(entry.x - x, entry.y - y);
		} else {
			float previousScale = canvas.getScale();
			float targetScale = (float) size / this.fontSize;

			canvas.moveBy(x - entry.x * targetScale,
					y - entry.y * targetScale);
			canvas.setScale(previousScale * targetScale);
			canvas.drawDualPass(entry.plainQuad, color);
			canvas.setScale(previousScale);
			canvas.moveBy(-x + entry.x * targetScale, -y + entry.y
					* targetScale);
		}
	}

	protected CachedText getTextEntry(String text, int x, int y,
			boolean withOutline)
	{
		// Entries are keyed by text alone, so a string drawn at a new position reuses the quads
		// from its first position.
		CachedText existing = (CachedText) this.entries.get(text);

		if (existing != null) {
			// lastUsed is what the eviction check compares against the frame counter.
			existing.lastUsed = SceneCanvas.frameCounter;

			// move the hit to the head of the ring
			if (existing != this.headEntry) {
				existing.prev.next = existing.next;
				existing.next.prev = existing.prev;

				existing.next = this.headEntry.next;
				existing.prev = this.headEntry;
				this.headEntry.next.prev = existing;
				this.headEntry.next = existing;
				this.headEntry = existing;
			}

			// The outline is built lazily, the first time a shadowed draw asks for this string.
			if (withOutline) {
				if (existing.outlineQuad == null)
					layoutText(existing);

			}

			return existing;
		}

		int charCount = text.length();
		DrawLayer builder = new DrawLayer(0.0F, 0.0F, 1.0F, null, new VertexCache(
				text.length() * 2));
		int advance = x;

		for (int i = 0; i < charCount; i++) {
			int idx = text.charAt(i) & 0xFFFF;

			// the atlas was reset while caching; start over from the first char
			if (this.charIndexMap[idx] == -1)
				if (!cacheChar((char) idx)) {
					// Set to -1 so the loop increment resumes at char 0. The glyphs laid out so far
					// name quads of the old atlas, so they are dropped and x starts again.
					i = -1;
					builder = new DrawLayer(0.0F, 0.0F, 1.0F, null, new VertexCache(text.length() * 2));
					advance = x;
					continue;
				}

			int quadId = this.charIndexMap[idx] & 0xFFFF;
			builder.addGlyph(this.packer, quadId, 0, advance, y, -1);
			advance += this.packer.getWidth(quadId);
		}

		builder.finish();

		CachedText newEntry = new CachedText();
		newEntry.label = text;
		newEntry.x = x;
		newEntry.y = y;
		newEntry.plainQuad = ((GlyphQuad) builder.views.get(0));
		newEntry.lastUsed = SceneCanvas.frameCounter;

		// The new entry is linked after the old head and becomes head, which leaves the oldest
		// entry at newEntry.next.
		this.entries.put(text, newEntry);
		if (this.headEntry == null) {
			newEntry.prev = newEntry;
			newEntry.next = newEntry;
			this.headEntry = newEntry;
		} else {
			newEntry.next = this.headEntry.next;
			newEntry.prev = this.headEntry;
			this.headEntry.next.prev = newEntry;
			this.headEntry.next = newEntry;
			this.headEntry = newEntry;

			CachedText recycle = newEntry.next;

			// evict the oldest entry if it was not used in the last frames
			if (recycle.lastUsed < SceneCanvas.frameCounter - 5) {
				// Example: at frameCounter 100 an oldest entry last used at frame 94 is evicted,
				// one used at 95 is kept; at most one entry is dropped per new string.
				this.entries.remove(recycle.label);

				recycle.next.prev = this.headEntry;
				this.headEntry.next = recycle.next;

				BufferPool.releaseBuffer(recycle.plainQuad.buffer);
				BufferPool.releaseHandle(recycle.plainQuad.handle);

				if (recycle.outlineQuad != null) {
					BufferPool.releaseBuffer(recycle.outlineQuad.buffer);
					BufferPool.releaseHandle(recycle.outlineQuad.handle);
				}
			}
		}

		if (withOutline) {
			layoutText(newEntry);
		}

		return newEntry;
	}

	public int scaleToPixels(int value)
	{
		// Example: lineHeight 28, fontSize 24 and value 12 give 28*12/24 = 14.
		return this.lineHeight * value / this.fontSize;
	}

	public boolean matchesFont(Typeface face, int size)
	{
		// The typeface is compared by reference, not by content.
		return (this.typeface == face) && (this.fontSize == size);
	}

	public int measureScaled(String text, int size)
	{
		// The width is truncated before scaling: 100.7 pixels at fontSize 24 with size 12 gives
		// 100*12/24 = 50.
		return (int) this.paint.measureText(text) * size / this.fontSize;
	}
}
