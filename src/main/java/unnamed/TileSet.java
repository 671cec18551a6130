package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The class representing a set of drawing tiles (images). It stores the frames
 * in a one dimensional structure, e.g. for animation sequences. Tiles can also
 * be drawn scaled, with bilinear interpolation as fallback.
 */
public class TileSet {
    Image[] frames;
    int frameCount;
    /**
     * Each entry packs a tile as sx in bits 48-63, sy in 32-47, width in 16-31 and height in 0-15.
     * The top two bits of the sx field pick the entry of frames, so sx itself stays below 16384.
     */
    long[] frameCoords;
    public String sourceName = "";
    /**
     * Scaled images, keyed by tile, transform and target size. The cache belongs to this TileSet
     * only.
     */
    private Hashtable<Long, Image> cache = new Hashtable<Long, Image>();
    public unnamed.SpriteSheet decoder;

    /**
     * Initially a single big picture is broken down into pieces of same size We
     * take the array of frame coordinates and fill our frames and frame
     * encoders here
     *
     * @param image
     * @param tileWidth
     * @param tileHeight
     * @param tileCount   number of lines
     * @param tilePerLine
     */
    private void initGrid(Image image, int tileWidth, int tileHeight, int tileCount, int tilePerLine) {
        // A grid uses a single image, so the frame-select bits stay 0. Every sx must stay below
        // 16384, or those bits would pick a frames entry that does not exist.
        frames = new Image[1];
        frames[0] = image;
        frameCount = tilePerLine * tileCount;
        frameCoords = new long[frameCount];
        long w = tileWidth;
        long h = tileHeight;
        for (int i = 0; i < frameCount; ++i) {
            // Tiles are numbered row by row. For example, with 4 tiles per line of 16x16, tile 5
            // gets sx 16 and sy 16.
            long sx = (i % tilePerLine) * w;
            long sy = (i / tilePerLine) * h;
            frameCoords[i] = sx << 48 | sy << 32 | w << 16 | h;
        }
    }

    /**
     * This receives an array frame coordinates, and loads all the images
     * fragment to be drawn from this, e.g. animation sequences
     *
     * @param ss
     */
    private void loadFromDecoder(unnamed.SpriteSheet ss) {
        frames = ss.getImages();
        int[] coords = ss.getTileSizes();
        // coords holds an xy, wh pair per tile, so a trailing odd element is ignored.
        frameCoords = new long[frameCount = coords.length >> 1];
        for (int i = 0; i < frameCount; ++i) {
            int idx = i << 1;
            int xy = coords[idx];
            int wh = coords[idx + 1];
            // xy carries x in its high half and y in its low half, and wh carries width high and
            // height low. For example, xy 0x00100020 gives sx 16 and sy 32.
            frameCoords[i] = (long) (xy & 0xFFFF) << 32 | (long) ((xy >> 16) & 0xFFFF) << 48
                    | (long) ((wh >> 16) & 0xFFFF) << 16 | (wh & 0xFFFF);
        }
    }

    /**
     * Initialises the TileSets from a path, the picture is split into a grid of
     * the given number of lines and tiles per line
     *
     * @param path        Path to the resource containing all the images
     * @param tileCount   Number of lines
     * @param tilePerLine Number of tiles per line
     */
    public TileSet(String path, int tileCount, int tilePerLine) {
        byte[] data = GameCanvas.loader.loadData(path);
        Image img = Image.decode(data, 0, data.length);
        // The tile size is found by integer division. For example, a 100-pixel-wide image with 3
        // tiles per line gives 33-pixel tiles, and the last pixel column is never used.
        initGrid(img, img.getWidth() / tilePerLine, img.getHeight() / tileCount, tileCount, tilePerLine);
    }

    /**
     * Shared by all TileSets, so only the first 300 drawScaled calls in the process are logged.
     */
    static int debugLogCount = 0;

    public void draw(CanvasPainter g, int tileIndex, int x, int y) {
        drawAnchored(g, tileIndex, x, y, 0, 20);
    }

    public void drawTransformed(CanvasPainter g, int tileIndex, int x, int y, int trans) {
        drawAnchored(g, tileIndex, x, y, trans, 20);
    }

    /**
     * This is the main method to draw a tile, it takes transform and anchor
     *
     * @param g
     * @param tileIndex
     * @param x
     * @param y
     * @param trans
     * @param anchor
     */
    public void drawAnchored(CanvasPainter g, int tileIndex, int x, int y, int trans, int anchor) {

        // When a decoder is kept, it draws every tile and frameCoords is not set.
        if (decoder != null) {
            GameCanvas.drawCounter++;
            decoder.drawAligned(g, tileIndex, x, y, trans, anchor);
            return;
        }

        long coords = frameCoords[tileIndex];
        // sy, width and height are read back as signed shorts, so values above 32767 come out
        // negative.
        Image bim = frames[(short) (coords >> 48) >> 14 & 3];
        int sx = (short) (coords >> 48) & 0x3fff;
        int sy = (short) (coords >> 32);
        int frW = (short) (coords >> 16);
        int frH = (short) (coords);
        // For transforms 4-7 the tile's width and height swap on screen, so anchoring uses the
        // swapped sizes. Anchor bit 1 centers horizontally and 8 aligns to the right edge. Bit 2
        // centers vertically and 0x20 aligns to the bottom edge.
        if (trans < 4) {
            x = ((anchor & 1) > 0) ? x - frW / 2
                    : ((anchor & 8) > 0) ? x - frW : x;
            if ((anchor & 2) > 0)
                y -= frH / 2;
            else if ((anchor & 0x20) > 0)
                y -= frH;
        } else {
            x = ((anchor & 1) > 0) ? x - frH / 2
                    : ((anchor & 8) > 0) ? x - frH : x;
            if ((anchor & 2) > 0)
                y -= frW / 2;
            else if ((anchor & 0x20) > 0)
                y -= frW;
        }
        drawRaw(g, bim, tileIndex, sx, sy, frW, frH, trans, x, y);
    }

    /**
     * This is the scaling method, it scales the tile to a new size
     *
     * @param g
     * @param tileIndex
     * @param x
     * @param y
     * @param trans
     * @param anchor
     * @param newW
     * @param newH
     */
    // Scaled sprites are cached; bilinear interpolation is used when no sprite could be created.
    // Falls back to unscaled draw for sizes above 2047.
    public void drawScaled(CanvasPainter g, int tileIndex, int x, int y, int trans, int anchor, int newW, int newH) {
        if (newW <= 0 || newH <= 0)
            return;

        // debug
        if (debugLogCount < 300) {
            debugLogCount++;
            System.out.println("[SCDF] fid=" + tileIndex + " dest=" + newW + "x" + newH + " trans=" + trans + " anchor="
                    + anchor + " pip=" + (decoder != null));
        }

        int srcW, srcH;

        // Too large to scale: draw unscaled
        if (newW > 2047 || newH > 2047) {
            drawAnchored(g, tileIndex, x, y, trans, anchor);
            return;
        }

        // newH is in bits 0-10, newW in 11-21, trans in 22-24 and tileIndex from bit 25 up. A
        // trans above 7 would run into the tile bits. For example, tile 3, trans 0 at 64x32 gives
        // 100794400.
        Long key = new Long(
                ((long) tileIndex << 25) | ((long) trans << 22) | ((long) newW << 11) | ((long) newH));
        Image result = cache.get(key);
        if (result == null) {
            if (decoder != null) {
                Image src = decoder.getImage(tileIndex);
                if (src != null && src.getWidth() > 0 && src.getHeight() > 0) {
                    result = GlUtils.createSprite(src, 0, 0, src.getWidth(), src.getHeight(), trans, newW, newH);
                }
            } else {
                long coords = frameCoords[tileIndex];
                Image bim = frames[(short) (coords >> 48) >> 14 & 3];
                int sx = (short) (coords >> 48) & 0x3fff;
                int sy = (short) (coords >> 32);
                int frW = (short) (coords >> 16);
                int frH = (short) (coords);
                if (frW > 0 && frH > 0)
                    result = GlUtils.createSprite(bim, sx, sy, frW, frH, trans, newW, newH);
            }
            if (result != null) {
                // The cache is emptied entirely once it holds more than 192 entries, and only then
                // is the new image added.
                if (cache.size() > 192)
                    cache.clear();
                cache.put(key, result);
            }
        }
        // The manual scale runs only when no sprite could be created. Its result is cached under
        // the same key, so it runs once per key until the cache is cleared.
        if (result == null) {
            // Fallback: manual bilinear scale with source flipping (render-time)
            int[] srcPixels;
            if (decoder != null) {
                Image src = decoder.getImage(tileIndex);
                if (src == null)
                    System.out.println("[SCDF-NULLFI] fid=" + tileIndex);
                if (src == null) {
                    // A missing decoder image falls back to the unscaled draw instead of drawing
                    // nothing.
                    drawAnchored(g, tileIndex, x, y, trans, anchor);
                    return;
                }
                srcW = src.getWidth();
                srcH = src.getHeight();
                // A zero-sized source draws nothing and caches nothing.
                if (srcW <= 0 || srcH <= 0)
                    return;
                srcPixels = new int[srcW * srcH];
                src.getRGB(srcPixels, 0, srcW, 0, 0, srcW, srcH);
            } else {
                long coords = frameCoords[tileIndex];
                Image bim = frames[(short) (coords >> 48) >> 14 & 3];
                int sx = (short) (coords >> 48) & 0x3fff;
                int sy = (short) (coords >> 32);
                srcW = (short) (coords >> 16);
                srcH = (short) (coords);
                if (srcW <= 0 || srcH <= 0)
                    return;
                srcPixels = new int[srcW * srcH];
                bim.getRGB(srcPixels, 0, srcW, sx, sy, srcW, srcH);
            }
            // scaledW and scaledH are the target size before rotation; transforms 4-7 swap them.
            // The switch maps each destination pixel back into that unrotated space.
            int scaledW = (trans < 4) ? newW : newH;
            int scaledH = (trans < 4) ? newH : newW;
            int[] scaledPixels = new int[newW * newH];
            int pi = 0;
            for (int dy = 0; dy < newH; dy++) {
                for (int dx = 0; dx < newW; dx++) {
                    int srcX, srcY;
                    switch (trans) {
                        case 1:
                            srcX = dx;
                            srcY = scaledH - 1 - dy;
                            break;
                        case 2:
                            srcX = scaledW - 1 - dx;
                            srcY = dy;
                            break;
                        case 3:
                            srcX = scaledW - 1 - dx;
                            srcY = scaledH - 1 - dy;
                            break;
                        case 4:
                            srcX = dy;
                            srcY = dx;
                            break;
                        case 5:
                            srcX = dy;
                            srcY = scaledH - 1 - dx;
                            break;
                        case 6:
                            srcX = scaledW - 1 - dy;
                            srcY = dx;
                            break;
                        case 7:
                            srcX = scaledW - 1 - dy;
                            srcY = scaledH - 1 - dx;
                            break;
                        default:
                            srcX = dx;
                            srcY = dy;
                            break;
                    }
                    // Bilinear interpolation
                    int fx = ((srcX * 2 + 1) * srcW * 128 / scaledW) - 128;
                    int fy = ((srcY * 2 + 1) * srcH * 128 / scaledH) - 128;
                    if (fx < 0)
                        fx = 0;
                    if (fy < 0)
                        fy = 0;
                    int x0 = fx >> 8, y0 = fy >> 8;
                    int fdx = fx & 0xFF, fdy = fy & 0xFF;
                    if (x0 >= srcW)
                        x0 = srcW - 1;
                    if (y0 >= srcH)
                        y0 = srcH - 1;
                    // At the right and bottom edges the last pixel is reused as its own neighbour.
                    int x1 = x0 + 1 < srcW ? x0 + 1 : x0;
                    int y1 = y0 + 1 < srcH ? y0 + 1 : y0;
                    int s1 = srcPixels[y0 * srcW + x0];
                    int s2 = srcPixels[y0 * srcW + x1];
                    int s3 = srcPixels[y1 * srcW + x0];
                    int s4 = srcPixels[y1 * srcW + x1];
                    int inv_fdx = 0x100 - fdx, inv_fdy = 0x100 - fdy;
                    // Each bilinear weight is scaled by the neighbour's alpha, so fully
                    // transparent neighbours add no colour. The color sums are then divided by the
                    // total weight.
                    int w1 = ((s1 >>> 24) * ((inv_fdx * inv_fdy) >> 8));
                    int w2 = ((s2 >>> 24) * ((inv_fdy * fdx) >> 8));
                    int w3 = ((s3 >>> 24) * ((inv_fdx * fdy) >> 8));
                    int w4 = ((s4 >>> 24) * ((fdx * fdy) >> 8));
                    int sum = w1 + w2 + w3 + w4;
                    // All four neighbours are transparent, so the output pixel is fully
                    // transparent and the division by zero is avoided.
                    if (sum == 0) {
                        scaledPixels[pi++] = 0;
                        continue;
                    }
                    // The bilinear factors add up to about 256 after truncation, so this gives the
                    // weighted alpha. It is capped at 255.
                    int aOut = sum >> 8;
                    if (aOut > 255)
                        aOut = 255;
                    int r = ((((s1 >> 16) & 0xFF) * w1 + ((s2 >> 16) & 0xFF) * w2
                            + ((s3 >> 16) & 0xFF) * w3 + ((s4 >> 16) & 0xFF) * w4) / sum);
                    int gr = ((((s1 >> 8) & 0xFF) * w1 + ((s2 >> 8) & 0xFF) * w2
                            + ((s3 >> 8) & 0xFF) * w3 + ((s4 >> 8) & 0xFF) * w4) / sum);
                    int bl = (((s1 & 0xFF) * w1 + (s2 & 0xFF) * w2
                            + (s3 & 0xFF) * w3 + (s4 & 0xFF) * w4) / sum);
                    scaledPixels[pi++] = (aOut << 24) | (r << 16) | (gr << 8) | bl;
                }
            }
            if (cache.size() > 192)
                cache.clear();
            result = Image.createRGBImage(scaledPixels, newW, newH, true);
            cache.put(key, result);
        }

        // Anchor position
        int outX, outY;
        // The cached image is already transformed and newW x newH is its size on screen for every
        // transform (createSprite and the manual scale both make it so), so it is anchored by that
        // size and drawn without a further transform.
        outX = ((anchor & 1) > 0) ? x - newW / 2
                : ((anchor & 8) > 0) ? x - newW : x;
        if ((anchor & 2) > 0)
            outY = y - newH / 2;
        else if ((anchor & 0x20) > 0)
            outY = y - newH;
        else
            outY = y;

        g.drawImage(result, outX, outY, 20);
    }

    public void drawRaw(CanvasPainter g, Image bim, int tileIndex, int sx, int sy, int frW, int frH, int trans, int x,
                        int y) {
        GameCanvas.drawCounter++;
        g.drawRegion(bim, sx, sy, frW, frH, trans, x, y, 20);
    }

    public int getSourceWidth() {
        // Without a decoder this is always 0.
        if (decoder != null) {
            return decoder.getTileCount();
        } else
            return 0;
    }

    public int getSourceHeight() {
        if (decoder != null) {
            return decoder.getFrameCount();
        } else
            return frameCount;
    }

    /**
     * This is a public method to return the frame width
     *
     * @param tileIndex
     * @return
     */
    public int getFrameWidth(int tileIndex) {

        // Returns the low 16-bit field, which drawAnchored reads as the height. The decoder path
        // likewise returns getTileHeight.
        if (decoder != null) {
            return decoder.getTileHeight(tileIndex);
        } else
            return (int) (0xFFFF & frameCoords[tileIndex]);
    }

    /**
     * Returns bits 16-31, which drawAnchored reads as the width. The decoder path likewise returns
     * getTileWidth.
     */
    public int getFrameHeight(int tileIndex) {
        if (decoder != null) {
            return decoder.getTileWidth(tileIndex);
        } else
            return (int) (0xFFFF & frameCoords[tileIndex] >> 16);
    }

    public TileSet(String path, final int tileWidth, final int tileHeight, int transCol) {
        byte[] data = GameCanvas.loader.loadData(path);
        Image img = Image.decode(data, 0, data.length);
        // Tile counts are found by integer division, so a partial tile at the right or bottom edge
        // is dropped. tileWidth and tileHeight must be non-zero.
        int tileCount = img.getHeight() / tileHeight;
        int tilePerLine = img.getWidth() / tileWidth;
        initGrid(img, tileWidth, tileHeight, tileCount, tilePerLine);
    }

    /**
     * Initializes a TileSets given a path to a PNG or sprite file. All the frame
     * and frame encoders will be set directly here
     *
     * @param path
     * @throws IOException
     */
    public TileSet(String path) throws IOException {
        this.sourceName = path;
        byte[] data = GameCanvas.loader.loadData(path);

        // The data must hold at least four bytes. Data starting with the PNG signature becomes a
        // single tile covering the whole image.
        if (data[0] == (byte) 0x89 && data[1] == (byte) 'P' && data[2] == (byte) 'N' && data[3] == (byte) 'G') {
            Image img = Image.decode(data, 0, data.length);
            initGrid(img, img.getWidth(), img.getHeight(), 1, 1);
        } else {
            decoder = new unnamed.SpriteSheet(new ByteArrayInputStream(data));
            decoder.label = sourceName;
            // A packed sheet is turned into frames and frameCoords and the decoder is dropped, so
            // drawing takes the frameCoords path. Otherwise every draw goes through the decoder.
            if (decoder.isPacked()) {
                loadFromDecoder(decoder);
                decoder = null;
            }
        }
    }

    public TileSet(byte[] data) throws IOException {
        if (data[0] == (byte) 0x89 && data[1] == (byte) 'P' && data[2] == (byte) 'N' && data[3] == (byte) 'G') {
            Image img = Image.decode(data, 0, data.length);
            initGrid(img, img.getWidth(), img.getHeight(), 1, 1);
        } else {
            decoder = new unnamed.SpriteSheet(new ByteArrayInputStream(data));
            if (decoder.isPacked()) {
                loadFromDecoder(decoder);
                decoder = null;
            }
        }
    }
}
