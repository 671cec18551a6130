package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

/**
 * The container component to hold multiple glyph bitmaps. A text usually
 * contains many glyphs, so they are spread over several separate blocks to
 * draw and cache; the class is responsible to put the glyphs in them and
 * reuse the blocks when needed again
 */
public class TextureAtlas {

    protected List<GlyphBlock> pages;

    /**
     * -1 means no page exists yet. Otherwise it is the page tried first by reserve.
     */
    protected int currentPage;

    protected int pageWidth;
    protected int pageHeight;

    protected Map<String, GlyphBlock> keyToPage;

    protected Map<String, int[][]> keyToCoords;

    protected String name;


    protected TextureAtlas() {
        this.pages = new ArrayList<GlyphBlock>();
        this.currentPage = -1;
        this.keyToPage = new HashMap<String, GlyphBlock>();
        this.keyToCoords = new HashMap<String, int[][]>();
        this.pageWidth = FontCache.textureWidth;
        this.pageHeight = FontCache.textureHeight;
    }

    /**
     * To upload all the caches to memory
     *
     * @param gl
     */
    public void uploadAll(GL10 gl) {
        for (GlyphBlock block : pages) {
            if (block != null) {
                block.upload(gl);
            }
        }
    }

    /**
     * To reset the texture atlas, releasing or freeing all its blocks
     *
     * @param clear
     */
    public void reset(boolean clear) {
        // With clear set, the GL textures are deleted. Otherwise the blocks drop their data and go
        // to FontCache.freeBlocks for reuse.
        for (int i = 0; i < pages.size(); i++) {
            if (clear) {
                pages.get(i).release(FontCache.gl);
            } else {
                pages.get(i).discardData();
                FontCache.freeBlocks.add(pages.get(i));
            }
        }
        pages.clear();
        currentPage = -1;
        // Saved glyph copies are only kept when a GL surface view is used, so they are deleted
        // only then.
        if (GameView.useGlSurfaceView)
            for (String key : keyToPage.keySet()) {
                FontCache.deleteCache(key);
            }
        keyToPage.clear();
        keyToCoords.clear();
    }

    /**
     * To repack the stored glyphs into their blocks and upload them again
     *
     * @param gl
     */
    public void refresh(GL10 gl) {
        // Every block's usage is cleared first. Then each key's saved glyphs are placed again at
        // their stored coordinates and uploaded. A key with no saved glyphs is skipped and its
        // area stays free.
        for (int i = 0; i < pages.size(); i++) {
            pages.get(i).clearUsage();
        }
        for (String key : keyToPage.keySet()) {
            Glyph[] glyphs = FontCache.loadGlyphs(key);
            if (glyphs != null) {
                int[][] coords = keyToCoords.get(key);
                GlyphBlock block = keyToPage.get(key);
                block.repack(glyphs, coords);
                block.upload(gl);
            }
        }
    }

    /**
     * Reserves the glyph, given its array and the coordinates
     *
     * @param key
     * @param glyphs
     * @param coords
     * @return
     */
    public GlTexture reserve(String key, Glyph[] glyphs, int[][] coords) {

        // Reserving a key again first frees its old area, so a key always maps to one block.
        if (keyToPage.containsKey(key)) {
            release(key);
        }
        GlyphBlock block;
        if (currentPage == -1) {
            pages.add(FontCache.takeFreeBlock(pageWidth, pageHeight));
            if (FontCache.ignored.contains(this.name)) {
                pages.get(pages.size() - 1).setShared(false);
            }
            currentPage = 0;
        }
        block = pages.get(currentPage);

        // try search of appropriate page
        if (block.tryPlace(glyphs, coords)) {
            keyToPage.put(key, block);
            keyToCoords.put(key, coords);
            if (GameView.useGlSurfaceView)
                FontCache.saveGlyphs(key, glyphs);
            return block;
        }
        int i = currentPage;
        while (true) {
            i++;
            i %= pages.size();
            if (i == currentPage) {
                break;
            }
            block = pages.get(i);
            if (block.tryPlace(glyphs, coords)) {
                keyToPage.put(key, block);
                keyToCoords.put(key, coords);
                currentPage = i;
                if (GameView.useGlSurfaceView)
                    FontCache.saveGlyphs(key, glyphs);
                return block;
            }
        }

        // create new page
        block = FontCache.takeFreeBlock(pageWidth, pageHeight);
        pages.add(block);
        if (FontCache.ignored.contains(this.name)) {
            pages.get(pages.size() - 1).setShared(false);
        }
        if (!block.tryPlace(glyphs, coords)) {
            // The glyphs do not fit even an empty page, so no amount of paging can hold them.
            throw new IllegalArgumentException("Image file is too large.");
        }
        keyToPage.put(key, block);
        keyToCoords.put(key, coords);
        // The newest page becomes current, so the next reserve tries it first.
        currentPage = pages.size() - 1;
        if (GameView.useGlSurfaceView)
            FontCache.saveGlyphs(key, glyphs);
        return block;
    }

    /**
     * To release the glyph area reserved under the key; an unused block other
     * than the current one goes back to the free blocks
     *
     * @param key
     */
    public void release(String key) {
        // An unknown key is ignored.
        GlyphBlock block = keyToPage.remove(key);
        if (block == null) {
            return;
        }
        block.releaseCoords(keyToCoords.remove(key));
        if (GameView.useGlSurfaceView)
            FontCache.deleteCache(key);
        // An emptied page goes back to the pool unless it is the current one.
        if (block.isUnused() && block != pages.get(currentPage)) {
            FontCache.freeBlocks.add(block);
            pages.remove(block);
            // Removing a page shifts the later indices, so currentPage is reset to 0 instead of
            // pointing at a different page.
            currentPage = 0;
        }
    }
}
