/*
 * Tracks which cells of a texture page are occupied, draws glyphs into the page's bitmap and sends
 * that bitmap to GL. Placement runs tryPlace, findSpace and isFree, mark, then paint, which sets
 * dirty so the next upload sends the bitmap. repack re-marks and repaints recorded coords after
 * clearUsage or discardData. releaseCoords frees cells without erasing their pixels; paint clears
 * those pixels when the spot is reused.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * One texture page of a TextureAtlas. Glyphs are packed first-fit on a grid of CELL-pixel cells and
 * drawn into the page's bitmap; coords[i] receives {x, y, width, height} of glyph i. The bitmap is
 * sent to GL on the next upload after it changes. A page that is not shared drops its bitmap once
 * uploaded, so later glyphs placed on it are not sent again.
 */
public class GlyphBlock extends GlTexture {
	/**
	 * Width and height are divided down by this, so a partial cell at the right or bottom edge is
	 * never handed out.
	 */
	private static final int CELL = 8;
	private final int columns;
	private final int rows;
	private final boolean[] used;
	private int usedCount;
	private boolean dirty;
	/**
	 * Starts true, so a page keeps its bitmap after upload unless setShared(false) is called.
	 */
	private boolean shared = true;
	private final Canvas canvas = new Canvas();

	public GlyphBlock(int width, int height) {
		this.width = width;
		this.height = height;
		columns = width / CELL;
		rows = height / CELL;
		used = new boolean[columns * rows];
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	/**
	 * Places every glyph or none: on failure the cells taken so far are freed again.
	 */
	public boolean tryPlace(Glyph[] glyphs, int[][] coords) {
		for (int i = 0; i < glyphs.length; i++) {
			int w = glyphs[i].bitmap.getWidth();
			int h = glyphs[i].bitmap.getHeight();
			// Sizes round up to whole cells: a 10x8 glyph needs 2x1 cells and reserves 16x8
			// pixels.
			int[] spot = findSpace((w + CELL - 1) / CELL, (h + CELL - 1) / CELL);
			if (spot == null) {
				for (int j = 0; j < i; j++) {
					mark(coords[j], false);
				}
				return false;
			}
			// The origin comes from the cell position, but width and height stay the glyph's own,
			// so paint clears and draws only the real size.
			coords[i] = new int[] { spot[0] * CELL, spot[1] * CELL, w, h };
			mark(coords[i], true);
		}
		paint(glyphs, coords);
		return true;
	}

	/**
	 * Puts the glyphs back at the places recorded for them.
	 */
	public void repack(Glyph[] glyphs, int[][] coords) {
		for (int i = 0; i < glyphs.length; i++) {
			mark(coords[i], true);
		}
		paint(glyphs, coords);
	}

	public void releaseCoords(int[][] coords) {
		if (coords == null) {
			return;
		}
		for (int i = 0; i < coords.length; i++) {
			if (coords[i] != null) {
				mark(coords[i], false);
			}
		}
	}

	public boolean isUnused() {
		return usedCount == 0;
	}

	public void clearUsage() {
		java.util.Arrays.fill(used, false);
		usedCount = 0;
	}

	/**
	 * Forgets the placed glyphs and their pixels; the GL texture, if any, stays.
	 */
	public void discardData() {
		clearUsage();
		if (bitmap != null) {
			bitmap.eraseColor(Color.TRANSPARENT);
		}
	}

	private int[] findSpace(int cw, int ch) {
		for (int y = 0; y + ch <= rows; y++) {
			for (int x = 0; x + cw <= columns; x++) {
				if (isFree(x, y, cw, ch)) {
					return new int[] { x, y };
				}
			}
		}
		return null;
	}

	private boolean isFree(int x, int y, int cw, int ch) {
		for (int j = y; j < y + ch; j++) {
			for (int i = x; i < x + cw; i++) {
				if (used[j * columns + i]) {
					return false;
				}
			}
		}
		return true;
	}

	private void mark(int[] c, boolean value) {
		int x0 = c[0] / CELL, y0 = c[1] / CELL;
		// The end cell rounds up and is clamped to the grid: x=8 and width 10 give
		// x1=(8+10+7)/8=3, covering cells 1 and 2.
		int x1 = Math.min(columns, (c[0] + c[2] + CELL - 1) / CELL), y1 = Math.min(rows, (c[1] + c[3] + CELL - 1) / CELL);
		for (int j = y0; j < y1; j++) {
			for (int i = x0; i < x1; i++) {
				// Counting only real changes keeps usedCount equal to the number of true cells
				// even when a cell is marked twice.
				if (used[j * columns + i] != value) {
					used[j * columns + i] = value;
					usedCount += value ? 1 : -1;
				}
			}
		}
	}

	private void paint(Glyph[] glyphs, int[][] coords) {
		if (bitmap == null) {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		canvas.setBitmap(bitmap);
		for (int i = 0; i < glyphs.length; i++) {
			// The glyph's spot may hold pixels of a glyph released earlier.
			canvas.save();
			canvas.clipRect(coords[i][0], coords[i][1], coords[i][0] + coords[i][2], coords[i][1] + coords[i][3]);
			// CLEAR inside the clip zeroes the old pixels, because drawBitmap alone would blend
			// over them.
			canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			canvas.restore();
			canvas.drawBitmap(glyphs[i].bitmap, coords[i][0], coords[i][1], null);
		}
		dirty = true;
	}

	@Override
	public void upload(GL10 gl) {
		if (!uploaded) {
			createTexture(gl, GL10.GL_CLAMP_TO_EDGE);
			// A newly created texture holds no image, so an existing bitmap must be sent even if
			// it has not changed since its last paint.
			dirty = bitmap != null;
		} else {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
		}
		if (dirty && bitmap != null) {
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
			dirty = false;
			// After recycling, the bitmap is not reused; a later paint starts from a new, blank
			// one.
			if (!shared) {
				bitmap.recycle();
				bitmap = null;
			}
		}
	}
}
