/*
 * The constructor reads the whole package into fields and keeps each map's bytes unparsed; the
 * getters build objects on demand. getMap parses the chosen map on every call, and getTileImages,
 * getTileSets and getAnimation load their files again on each call, so callers should keep what
 * they get. The palette, flag and metric getters return the parsed arrays themselves, so a
 * caller's changes show up here.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/**
 * A map package: up to 16 maps of one area and what they draw with. The package and the files it
 * names come through the synced cache (ResourceHelper.load; the tile sheet through TileSet). Its
 * layout, big-endian, strings as GameUtil.readModifiedUTF reads them:
 * <pre>
 * int   area
 * short tileWidth, tileHeight      tile size of byte-grid maps (brush 0)
 * short cellWidth, cellHeight      cell size of brush maps (brush 1)
 * UTF   tile sheet: a PNG of tileWidth x tileHeight tiles, row by row ("" for none)
 * short n (at most 256), n x (u8 tile index in the sheet, u8 flags): the palette of byte-grid maps;
 *       flags bit 0 blocks, bits 1-5 minimap colour, bits 6-7 transform
 * u8    n, n x (UTF BinaryResource name, u8 k, k x u8 tile flags): the brush tile sets
 * UTF   animation (.ctn) of the decoration layers ("" for none)
 * short n, n x (u8 k, k x int): collision rects per decoration frame, pairs of
 *       (x << 16 | y, width << 16 | height)
 * u8    n (at most 16), n x (int length, one map as TileMapLoader.read reads it)
 * </pre>
 */
public class MapConfig {
    public int area;
    public int tileWidth;
    public int tileHeight;
    public int cellWidth;
    public int cellHeight;
    private String tileSheet;
    /**
     * Row 0 holds sheet tile indexes and row 1 holds flags, both indexed by a byte-grid value.
     * Entries past the package's count stay 0.
     */
    private byte[][] palette = new byte[2][256];
    private String[] setNames;
    private byte[][] tileFlags;
    private String animationName;
    private int[][] metrics;
    private byte[][] maps;

    public MapConfig(byte[] data) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        area = in.readInt();
        tileWidth = in.readShort();
        tileHeight = in.readShort();
        cellWidth = in.readShort();
        cellHeight = in.readShort();
        tileSheet = GameUtil.readModifiedUTF(in);
        // More than 256 entries overrun the fixed rows with ArrayIndexOutOfBoundsException. A
        // negative count reads no entries.
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            palette[0][i] = in.readByte();
            palette[1][i] = in.readByte();
        }
        // Counts stored as one byte are masked to 0..255. Without the mask, a count above 127
        // would come out negative.
        n = in.readByte() & 255;
        setNames = new String[n];
        tileFlags = new byte[n][];
        for (int i = 0; i < n; i++) {
            setNames[i] = GameUtil.readModifiedUTF(in);
            tileFlags[i] = new byte[in.readByte() & 255];
            in.readFully(tileFlags[i]);
        }
        animationName = GameUtil.readModifiedUTF(in);
        // This count is a signed short, so a negative value throws NegativeArraySizeException.
        metrics = new int[in.readShort()][];
        for (int i = 0; i < metrics.length; i++) {
            metrics[i] = new int[in.readByte() & 255];
            for (int j = 0; j < metrics[i].length; j++) {
                metrics[i][j] = in.readInt();
            }
        }
        maps = new byte[in.readByte() & 255][];
        for (int i = 0; i < maps.length; i++) {
            // Each map is a length-prefixed block copied as is. A map TileMapLoader cannot read
            // fails only when getMap asks for it.
            maps[i] = new byte[in.readInt()];
            in.readFully(maps[i]);
        }
    }

    /** Parses map index (0..15) afresh; null when the package has no such map. */
    public TileMapLoader getMap(int index) throws Exception {
        // Only the upper bound is checked; a negative index throws ArrayIndexOutOfBoundsException.
        if (index >= maps.length) {
            return null;
        }
        TileMapLoader map = new TileMapLoader(this);
        map.read(new DataInputStream(new ByteArrayInputStream(maps[index])));
        return map;
    }

    public TileSet getTileImages() {
        return tileSheet.length() == 0 ? null : new TileSet(tileSheet, tileWidth, tileHeight, 0);
    }

    public byte[][] getTilePalette() {
        return palette;
    }

    public BinaryResource[] getTileSets() throws Exception {
        BinaryResource[] sets = new BinaryResource[setNames.length];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = new BinaryResource(ResourceHelper.load(setNames[i]));
        }
        return sets;
    }

    public byte[][] getTileFlags() {
        return tileFlags;
    }

    /** The animation with its images filled in by name; null when the package names none. */
    public Animation getAnimation() throws Exception {
        if (animationName.length() == 0) {
            return null;
        }
        Animation animation = new Animation(null, ResourceHelper.load(animationName));
        animation.fileName = animationName;
        // Each image name the animation reports as missing is loaded through the synced cache,
        // decoded, and set on the animation under that name.
        String[] names = animation.getMissingImageNames();
        for (int i = 0; i < names.length; i++) {
            animation.setImageByName(names[i], new TileSet(ResourceHelper.load(names[i])));
        }
        return animation;
    }

    public int[][] getTileMetrics() {
        return metrics;
    }
}
