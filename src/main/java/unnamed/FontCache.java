/*
 * Keeps static, process-wide glyph texture state: a map from name to TextureAtlas, a map from
 * point size to GlyphCache pages, and a pool of released GlyphBlocks reused by exact dimensions.
 * init must run first, since entries stays null until then and every lookup dereferences it. The
 * GL context arrives through onGlReady, which uploads every atlas, or through reinitialize, which
 * refreshes the atlases and drops all pages and pooled blocks. Glyph arrays persist to one binary
 * file per name in the app's files directory: a count followed by each glyph's own serialized
 * form.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Debug;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

public class FontCache {
	public static int textureWidth = 1024;
	public static int textureHeight = 1024;
	public static final int DEFAULT_TEXTURE_WIDTH = 1024;
	public static final int DEFAULT_TEXTURE_HEIGHT = 1024;
	/**
	 * Maps name to TextureAtlas; null until init, and clear swaps in a fresh map rather than
	 * emptying this one.
	 */
	protected static Map entries;

	protected static GL10 gl;
	protected static File cacheDir;
	/**
	 * Holds the names switched off through setIgnored with false.
	 */
	protected static Set ignored = new HashSet();
	protected static Map pages = new HashMap();
	/**
	 * Released GlyphBlocks waiting for reuse; takeFreeBlock matches them on exact width and
	 * height.
	 */
	protected static List freeBlocks = new ArrayList();
	public static int textCount = 0;
	/**
	 * Resets every atlas with true, releases each page and pooled block against the current gl,
	 * then empties all three containers.
	 */
	public static void clear() {
		for (TextureAtlas atlas : (Collection<TextureAtlas>)entries.values()) {
			atlas.reset(true);
		}
		entries = new HashMap();
		for (GlyphCache page : (Collection<GlyphCache>)pages.values()) {
			page.release(gl);
		}
		pages.clear();
		for (GlyphBlock block : (List<GlyphBlock>)freeBlocks) {
			block.release(gl);
		}
		freeBlocks.clear();
	}
	/**
	 * Resets with false, unlike clear's true; an unknown name does nothing.
	 */
	public static void unpin(String name) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		if (entry != null) {
			entry.reset(false);
		}
	}
	/**
	 * A 32x32 request skips a 32x64 block and allocates a new one if no exact match exists;
	 * removing by index is fine because the method returns at once.
	 */
	protected static GlyphBlock takeFreeBlock(int width, int height) {
		for (int id = 0; id < freeBlocks.size(); id++) {
			GlyphBlock block = (GlyphBlock)freeBlocks.get(id);
			if (block.getWidth() == width && block.getHeight() == height) {
				freeBlocks.remove(id);
				return block;
			}
		}
		return new GlyphBlock(width, height);
	}
	/**
	 * A missing file makes delete return false, and that result is ignored.
	 */
	protected static void deleteCache(String name) {
		File file = new File(cacheDir, name + ".cache");
		file.delete();
	}
	/**
	 * Returns null both for an unknown name and for an unknown key.
	 */
	public static int[][] getGlyphTable(String name, String key) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		return entry == null ? null : (int[][])entry.keyToCoords.get(key);
	}
	public static GlTexture getFont(String name, String key) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		return entry == null ? null : (GlTexture)entry.keyToPage.get(key);
	}

	public static String getStats() {
		// Fields are atlas count, page count, textCount, pooled block count and native heap bytes
		// in use.
		return "p: " + entries.size() + ", f: " + pages.size() + ", t: " + textCount + ", c:" + freeBlocks.size() + ", m: " + Debug.getNativeHeapAllocatedSize();
	}
	public static void init(Context context) {
		entries = new HashMap();
		cacheDir = context.getFilesDir();
	}
	public static boolean containsGlyph(String name, String key) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		return entry == null ? false : entry.keyToPage.containsKey(key);
	}
	/**
	 * Reads an int count, then that many Glyph.read records; any exception, including a missing
	 * file or a negative count, yields null rather than a partial array.
	 */
	protected static Glyph[] loadGlyphs(String name) {
		DataInputStream inp = null;
		try {
			File file = new File(cacheDir, name + ".cache");
			FileInputStream fin = new FileInputStream(file);
			inp = new DataInputStream(new BufferedInputStream(fin, 0x2000));
			int num = inp.readInt();
			Glyph[] loaded = new Glyph[num];
			for (int i = 0; i < loaded.length; i++) {
				loaded[i] = Glyph.read(inp);
			}
			inp.close();
			return loaded;
		} catch (Exception exception) {
			exception.printStackTrace();
			// A failed read still closes the file.
			try { if (inp != null) inp.close(); } catch (Exception e) { }
			return null;
		}
	}
	/**
	 * Pages are released with null instead of the new context, and pooled blocks leave the list
	 * without any release call.
	 */
	public static void reinitialize(GL10 gl2) {
		gl = gl2;
		for (TextureAtlas atlas : (Collection<TextureAtlas>)entries.values()) {
			atlas.refresh(gl2);
		}
		for (GlyphCache page : (Collection<GlyphCache>)pages.values()) {
			page.release(null);
		}
		pages.clear();
		freeBlocks.clear();
	}
	/**
	 * Creates the named atlas on first use, then hands the key, glyphs and coordinates to its
	 * reserve call.
	 */
	public static GlTexture putGlyphs(String name, String key, Glyph[] glyphs, int[][] coords) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		if (entry == null) {
			entry = new TextureAtlas();
			entry.name = name;
			entries.put(name, entry);
		}
		return entry.reserve(key, glyphs, coords);
	}
	/**
	 * Pages are keyed by size alone, so a later call with another Typeface at the same size gets
	 * the first font's page; size 16 gets a 512x512 page, size 17 a 1024x1024 one.
	 */
	public static GlyphCache getPage(Typeface font, int size) {
		if (pages.containsKey(size)) {
			return (GlyphCache)pages.get(size);
		} else {
			int width = size <= 16 ? 512 : 1024;
			GlyphCache page = new GlyphCache(font, size, width, width);
			pages.put(size, page);
			return page;
		}
	}

	/**
	 * Writes the same layout loadGlyphs reads back: the glyph count, then each glyph's write
	 * output.
	 */
	protected static void saveGlyphs(String name, Glyph[] glyphs) {
		DataOutputStream out = null;
		try {
			File file = new File(cacheDir, name + ".cache");
			FileOutputStream fout = new FileOutputStream(file);
			out = new DataOutputStream(new BufferedOutputStream(fout, 0x2000));
			out.writeInt(glyphs.length);
			for (int i = 0; i < glyphs.length; i++) {
				glyphs[i].write(out);
			}
			out.flush();
			out.close();
		} catch (Exception exception) {
			exception.printStackTrace();
			// A failed write still closes the file.
			try { if (out != null) out.close(); } catch (Exception e) { }
		}
	}
	/**
	 * True removes the name from ignored, false adds it.
	 */
	public static void setIgnored(String name, boolean enabled) {
		if (enabled) {
			ignored.remove(name);
		} else {
			ignored.add(name);
		}
	}
	/**
	 * Creates the atlas if absent, so page dimensions can be set before any glyphs are stored.
	 */
	public static void setFontSize(String name, int width, int height) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		if (entry == null) {
			entry = new TextureAtlas();
			entry.name = name;
			entries.put(name, entry);
		}
		entry.pageWidth = width;
		entry.pageHeight = height;
	}
	public static void removeGlyphs(String name, String key) {
		TextureAtlas entry = (TextureAtlas)entries.get(name);
		if (entry != null) {
			entry.release(key);
		}
	}
	/**
	 * A null context is still stored, but nothing is uploaded.
	 */
	public static void onGlReady(GL10 gl2) {
		gl = gl2;
		if (gl2 == null) {
			return;
		}
		for (TextureAtlas atlas : (Collection<TextureAtlas>)entries.values()) {
			atlas.uploadAll(gl2);
		}
	}
}
