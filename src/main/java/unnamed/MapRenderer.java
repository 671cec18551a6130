/*
 * Draws a tile map through a back buffer that wraps like a ring and redraws only the tile columns
 * and rows that scroll into view, then draws effects, a depth-sorted list of the player, layer
 * frames, objects, sprites and projectiles, the queued overlay commands and an optional minimap. A
 * per-frame update(viewX, viewY) builds the sorted draw list plus the near and target lists, which
 * render, the target finders and computeObjectCost then read, so update should run before render
 * each frame. Static fields (camera, view size, shared animation descriptor, palette and
 * layerParams from loadParams) are shared by every renderer, and layerParams must be loaded before
 * a renderer is constructed because initialize builds the minimap from it. A bit-packed half-tile
 * passability grid built at load time serves isWalkable, hasClearLine, findPath and
 * computeMinCost, while unloadTiles and reloadTiles drop and rebuild the packed cell data and
 * minimap pixels.
 */
package unnamed;

import java.util.Vector;

/**
 * Draws a tile map with its animated layers, entities and overlays, and keeps a
 * half-tile passability grid used for walking checks and path finding.
 */
public class MapRenderer {
    private static final byte DEFAULT_LAYER = 1;
    /** Camera offset from the top-left of the level. */
    public static int cameraX, cameraY;
    /** Height of the visible viewport in pixels. */
    public static int viewHeight;
    /** Width of the visible viewport in pixels. */
    public static int viewWidth;
    /** When false, animated layer tiles are drawn on their first frame only. */
    public static boolean animateTiles = true;
    /**
     * When true, isHighlighted can hold for a unit, and buildDrawList then leaves out type 6 units
     * that are not led by the player.
     */
    public static boolean highlightEnabled;
    /** True until the shared animation descriptor has been loaded. */
    public static boolean firstLoad = true;
    /**
     * Shared by all renderers and loaded only while firstLoad is set; supplies frame counts,
     * bounds and drawing for every layer frame.
     */
    public static Animation animation;
    /**
     * Colour table read by buildMinimap, indexed by bits 1-5 of a tile's flag byte.
     */
    private static int[] palette;
    /**
     * Minimap settings: [0] alpha or fill style, [1] blink interval in ticks, [2] blink frame
     * count, [3] dot size, [4] and [5] frame colours, [6]-[11] size ranges with their scales, [12]
     * and [13] minimap position, [14] and [15] bar width and height, and [16 + layerIndex] the bar
     * colour.
     */
    public static int[] layerParams;
    /**
     * Turns on the minimap blink timer in update and the minimap drawing in render.
     */
    public static boolean showMinimap;

    /**
     * Compared with map.layerType: 0 means one byte per tile looked up through tilePalette, and 1
     * (TILE_STATE_NOG) means packed int cells held in cellTiles.
     */
    public static final byte TILE_STATE_EMPTY = 0;
    private static final byte TILE_STATE_NOG = 1;
    private static final byte CELL_OPEN = 2;
    private static final byte CELL_EDGE = 3;
    private static final byte CELL_CORNER = 4;
    private static final byte CELL_PATH = 5;
    private static final byte CELL_GATE = 6;
    private static final byte CELL_WALL = 7;
    private static final byte CELL_ROOF = 8;
    private static final byte CELL_PORCH = 9;
    private static final byte CELL_STAIR = 10;
    private static final byte CELL_PILLAR = 11;
    private static final byte CELL_ARCH = 12;
    private static final byte CELL_BEAM = 13;
    private static final byte CELL_TRUSS = 14;
    private static final byte CELL_BRACE = 15;
    public static final byte MODE_IDLE = 0;
    public static final byte MODE_ACTIVE = 1;
    public static final byte MODE_SELECT = 2;
    public static final byte MODE_TARGET = 3;

    /**
     * Offset added to 16 to pick the minimap bar colour from layerParams.
     */
    public static int layerIndex = 1;

    private static final byte STATE_OFF = 0;
    private static final byte STATE_ON = 1;

    // Shell sort gap sequence
    public static int[] shellGaps = {
            1, 4, 10, 23, 57, 132, 301, 701, 1577, 3548,
            7983, 17961, 40412, 90927, 204585, 460316, 1035711, 2330349
    };

    // Active effects keyed by effect id.
    public static final IndexedMap effects = new IndexedMap();

    // Cached minimap image built from the pixel buffer
    private static Image cachedBuffer = null;

    /**
     * Set by renderMinimap to the whole map scaled by zoomNumerator / zoomDenominator.
     */
    public static Image minimap = null;

    public static boolean debugMode = false;
    /**
     * Scale ratio for renderMinimap; for example 1/8 turns a 1280x960 map into a 160x120 image.
     */
    public static int zoomNumerator = 1;
    public static int zoomDenominator = 1;

    public static int unitsLost = 0;
    public static int unitsSaved = 0;
    public static int hitCount = 0;
    public static int missCount = 0;
    public static int coinCount = 0;
    public static int keyCount = 0;
    /** Forces the edge blocks to be collected again on the next draw. */
    private static boolean layerDirty = false;

    /** Layer frames touching the map edge, collected by {@link #collectBlocks}. */
    private static final Vector blockListA = new Vector();
    /**
     * Edge frames of framesB; blockListC holds those of framesC. Each entry is {animation id,
     * frame 0, screen x, screen y}.
     */
    private static final Vector blockListB = new Vector();
    private static final Vector blockListC = new Vector();
    public static TileSet backdrop = null;

    // 8-directional neighbour offsets for path finding (dx, dy, cost).
    private static final byte[][] NEIGHBOR_OFFSETS = {
            {-1, 0, 2}, {1, 0, 2}, {0, -1, 2}, {0, 1, 2},
            {-1, -1, 3}, {1, -1, 3}, {-1, 1, 3}, {1, 1, 3}
    };

    // Tile range currently held in the back buffer
    private int windowStartX;
    private int windowStartY;
    private int windowColCount;
    private int windowRowCount;
    /**
     * Back buffer size in pixels, windowColCount * tileWidth by windowRowCount * tileHeight, set
     * by updateBuffer.
     */
    private int bufferWidth;
    private int bufferHeight;
    private int windowEndX;
    private int windowEndY;
    /**
     * Screen position where the back buffer copy starts in drawBuffered.
     */
    public int bufferOffsetX;
    public int bufferOffsetY;
    /**
     * Minimap size in pixels, including the 4-pixel border that buildMinimap adds after filling
     * the pixels.
     */
    private int minimapWidth;
    private int minimapHeight;
    /**
     * Taken from the map owner's tileWidth for byte maps or cellWidth for packed maps.
     */
    public int tileWidth;
    public int tileHeight;
    /**
     * Map size in tiles, read from map.tileMap in initialize.
     */
    private int mapColumns;
    private int mapRows;
    /** Size of one passability cell (half a tile). */
    public int halfTileWidth;
    public int halfTileHeight;
    /** Size of the passability grid in cells. */
    private int gridColumns;
    private int gridRows;
    /**
     * Painter for bufferImage, fetched again each time updateBuffer runs.
     */
    private CanvasPainter bufferGraphics;
    private TileSet tileImages = null;
    /**
     * For byte maps: tilePalette[0][b] is the image index of tile byte b, and tilePalette[1][b]
     * its flags (bit 0 blocks movement, bits 1-5 minimap colour, bits 6-7 transform).
     */
    private byte[][] tilePalette = null;
    private BinaryResource[] tileSets = null;
    /**
     * For packed maps: flag byte per tile set and tile id, with the same bit meaning as
     * tilePalette[1].
     */
    private byte[][] tileFlags = null;

    /**
     * Per-cell bit-packed layer data. Each {@code int} holds up to three layers:
     * bits 22-31 the base layer, bits 11-21 the second and bits 0-10 the third.
     * Each layer stores its tile set, tile id + 1 (0 = empty) and rotation.
     */
    private int[][] cellTiles = null;

    /**
     * True until initialize completes and again after unloadTiles; while set, packed cells, the
     * minimap and its blink timer are skipped.
     */
    private boolean unloaded = true;
    /** One bit per half-tile cell; a set bit blocks movement. */
    private byte[][] passability = null;
    /** ARGB pixels of the minimap. */
    private int[] pixels = null;
    /** Minimap blink timer: [next tick, frame]. */
    private int[] animTimer = null;
    /** Collision rectangles per animation, packed as (x, y) and (w, h) pairs. */
    private int[][] tileMetrics = null;
    /**
     * When false, drawBuffered hands off to drawDirect and updateBuffer does nothing.
     */
    private boolean useBuffer = true;
    /** Optional patch image drawn behind maps smaller than the screen. */
    public TileSet patch = null;
    private Image bufferImage = null;
    /**
     * Makes the next drawBuffered clear the buffer and redraw the whole window; set by
     * updateBuffer and reloadTiles.
     */
    public boolean needsRedraw = true;

    /**
     * Entries of four shorts [type, index, sort y, sort x]; drawCount counts shorts, not entries,
     * so it is a multiple of 4.
     */
    private short[] drawList = null;
    private int drawCount = 0;
    /**
     * Same layout as drawList, but the third short is a distance to the player, possibly lowered
     * by a range bias, and the lists are sorted on it.
     */
    private short[] nearList = null;
    private short[] targetList = null;
    private int nearCount = 0;
    private int targetCount = 0;

    /**
     * Overlay commands drawn after the entities, the bottom list before the top list, and emptied
     * each frame, so a command shows for one render only.
     */
    private Vector bottomCommands = new Vector();
    private Vector topCommands = new Vector();
    /** Screen rectangles of everything drawn so far this frame. */
    private Vector visibleRects = new Vector();

    /**
     * Source of the ids returned by addEffect.
     */
    private GameUtil idSource = new GameUtil();
    /**
     * Starts at Integer.MIN_VALUE so the first render counts as a new tick.
     */
    private int lastTick = Integer.MIN_VALUE;
    /**
     * True when GameCanvas.frameCount changed since the previous render, so rendering twice in one
     * tick does not advance layer animations twice.
     */
    private boolean tickChanged = true;
    /**
     * View position at which the edge blocks were last collected.
     */
    private int lastViewX = 0;
    private int lastViewY = 0;
    public TileMapLoader map;

    /**
     * initialize runs before viewWidth and viewHeight are set; its updateBuffer reads GameCanvas
     * frame size directly.
     */
    public MapRenderer(TileMapLoader map) {
        this.map = map;
        initialize();
        viewWidth = GameCanvas.frameWidth;
        viewHeight = GameCanvas.frameHeight;
    }

    private void drawTile(CanvasPainter g, int pixelX, int pixelY,
                          int column, int row, Object rowData) {
        // Byte maps draw one tile; packed maps draw up to three stacked layers, each decoded from
        // its own bit fields of the cell.
        switch (map.layerType) {
            case TILE_STATE_EMPTY: {
                byte[] byteRow = (byte[]) rowData;
                byte tile = byteRow[column];
                // The tile byte is masked with 0xFF so values above 127 index the palette as
                // 128-255 instead of going negative.
                int tileIdx = tilePalette[0][tile & 0xFF] & 0xFF;
                // Bits 6-7 of the flag byte give the transform; flags 0x81 shift arithmetically to
                // -2, and -2 & 3 gives transform 2.
                int transform = tilePalette[1][tile & 0xFF] >> 6 & 3;
                tileImages.drawTransformed(g, tileIdx, pixelX, pixelY, transform);
                break;
            }

            case 1: {
                // Packed cells are freed by unloadTiles, so nothing is drawn until reloadTiles
                // rebuilds them.
                if (unloaded) break;
                int cell = ((int[]) rowData)[column];
                // Bits 22-31 hold the base layer: tile set in bits 29-31, rotation in 27-28 and
                // tile id + 1 in 22-26; a zero field means an empty cell.
                if ((~0x3FFFFF & cell) != 0) {
                    // The stored id is one above the real index, hence the - 1; a base field of (1
                    // << 29) | (2 << 27) | (5 << 22) draws tile 4 of set 1 with rotation 2.
                    tileSets[(cell >> 29) & 7].drawTransformed(
                            g, ((cell >> 22) & 0x1f) - 1, pixelX, pixelY, (cell >> 27) & 3);
                    // The second layer (set bits 18-21, rotation 16-17, id 11-15) is only drawn
                    // over a non-empty base, and the third (set 7-10, rotation 5-6, id 0-4) only
                    // over a non-empty second.
                    if ((cell & 0x3FF800) != 0) {
                        tileSets[(cell >> 18) & 0xf].drawTransformed(
                                g, ((cell >> 11) & 0x1f) - 1, pixelX, pixelY, (cell >> 16) & 3);
                        if ((cell & 0x7FF) != 0) {
                            tileSets[(cell >> 7) & 0xf].drawTransformed(
                                    g, (cell & 0x1f) - 1, pixelX, pixelY, (cell >> 5) & 3);
                        }
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    /** Draws and clears the queued bottom and top draw commands. */
    private void flushCommands(CanvasPainter g) {
        // Bottom commands go first so that top commands paint over them.
        int n = bottomCommands.size();
        for (int i = 0; i < n; i++)
            ((DrawCommand) bottomCommands.elementAt(i)).draw(g);
        bottomCommands.removeAllElements();

        n = topCommands.size();
        for (int i = 0; i < n; i++)
            ((DrawCommand) topCommands.elementAt(i)).draw(g);
        topCommands.removeAllElements();
    }

    /**
     * Draws the still frames of one map layer that overlap the given area.
     *
     * @param frames frames[0] = animation ids, frames[1] = x, frames[2] = y
     */
    private void drawLayer(CanvasPainter g, short[][] frames,
                           int clipX, int clipY, int clipW, int clipH,
                           int baseX, int baseY, int[] rect) {
        // clipX and clipY are map pixels; adding baseX and baseY moves the clip to where that map
        // area sits in the target, so only the tile area just drawn is touched.
        g.pushClip(clipX + baseX, clipY + baseY, clipW, clipH);

        for (int tile = 0; tile < frames[0].length; tile++) {
            short fileId = frames[0][tile];

            // Animated frames are left out here because drawEntities draws them every frame with
            // their current frame; with animateTiles off every frame counts as still.
            if (animation.getFrameCount(fileId) <= 1 || !animateTiles) {
                // rect is reused as scratch and moved by the frame position to map pixels before
                // the overlap test against the source area.
                rect = animation.getBounds(rect, fileId);
                rect[0] += frames[1][tile];
                rect[1] += frames[2][tile];
                if (GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3],
                        clipX, clipY, clipW, clipH)) {
                    animation.drawFrame(g, fileId, 0, frames[1][tile] + baseX, frames[2][tile] + baseY);
                }
            }
        }

        // The clip is reset to the whole buffer or screen, not to whatever clip the caller had
        // before.
        if (useBuffer) {
            g.pushClip(0, 0, bufferWidth, bufferHeight);
        } else {
            g.pushClip(0, 0, GameCanvas.frameWidth, GameCanvas.frameHeight);
        }
    }

    /**
     * Draws the sorted draw list. Each entry is
     * [type, index, sort y, sort x]; type 1 is the player, 2-4 the map layers,
     * 5/6/11 objects, 9 sprites and 10 projectiles.
     */
    private void drawEntities(CanvasPainter g, int viewX, int viewY) {
        // Nothing is drawn before initialize has allocated the draw list.
        if (drawList == null) return;
        // visibleRects collects the screen rectangles of everything drawn so far, so later layer
        // frames in sort order can repaint themselves over those areas.
        visibleRects.removeAllElements();

        // One scratch rect serves every layer frame in the loop; addRect stores its own copy.
        int[] rect = new int[4];
        short[][] frames = null;

        for (int i = 0; i < drawCount; i += 4) {
            short lineFlags = drawList[i];
            short objIdx = drawList[i + 1];

            // Entries left at zero (unused capacity) have type 0 and fall to the default case.
            switch (lineFlags) {
                case 1:
                    GameState.player.draw(g, viewX, viewY);
                    addRect(GameState.player.state.getBounds(), viewX, viewY);
                    break;

                case 2:
                case 3:
                case 4: {
                    if (lineFlags == 2) frames = map.framesA;
                    else if (lineFlags == 3) frames = map.framesB;
                    else frames = map.framesC;

                    short fileId = frames[0][objIdx];
                    rect = animation.getBounds(rect, fileId);
                    rect[0] += frames[1][objIdx];
                    rect[1] += frames[2][objIdx];

                    // Animated frames, or any frame when there is no back buffer, are drawn in
                    // full and recorded; framesA entries (type 2) that are still are not
                    // repainted, since they sort before everything and are already in the buffer.
                    if (animateTiles && (animation.getFrameCount(fileId) > 1 || !useBuffer)) {
                        addRect(rect, viewX, viewY);
                        drawLayerCell(g, viewX, viewY, frames, objIdx, tickChanged);
                    } else if (lineFlags != 2) {
                        // Still frames are already in the buffer; redraw them only over what covers them
                        Vector overlaps = collectOverlaps(rect, viewX, viewY);
                        if (overlaps != null) {
                            int last = overlaps.size() - 1;
                            for (int j = 0; j <= last; j++) {
                                int[] clip = (int[]) overlaps.elementAt(j);
                                g.pushClip(clip[0], clip[1], clip[2], clip[3]);
                                if (j == last) {
                                    drawLayerCell(g, viewX, viewY, frames, objIdx, false);
                                } else {
                                    drawLayerCell(g, viewX, viewY, frames, objIdx, !animateTiles && tickChanged);
                                }
                            }
                            // The clip is reset to the whole screen after the repaint passes.
                            g.pushClip(0, 0, GameCanvas.frameWidth, GameCanvas.frameHeight);
                        }
                    }
                    break;
                }

                case 5:
                case 6:
                case 11:
                    // An index at or beyond the current object count is skipped; sprites (type 9)
                    // have no such check.
                    if (objIdx < GameState.objects.size()) {
                        Unit unit = (Unit) GameState.objects.elementAt(objIdx);
                        unit.draw(g, viewX, viewY);
                        addRect(unit.state.getBounds(), viewX, viewY);
                    }
                    break;

                case 9: {
                    ExitMenuItem sprite = (ExitMenuItem) GameState.sprites.elementAt(objIdx);
                    sprite.draw(g, viewX, viewY);
                    addRect(sprite.state.getBounds(), viewX, viewY);
                    break;
                }

                case 10:
                    if (objIdx < GameState.projectiles.size()) {
                        Unit unit = (Unit) GameState.projectiles.elementAt(objIdx);
                        unit.draw(g, viewX, viewY);
                        addRect(unit.state.getBounds(), viewX, viewY);
                    }
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Returns the drawn rectangles that overlap the given rect, or null if none.
     * The rect is moved to screen coordinates.
     */
    private Vector collectOverlaps(int[] rect, int viewX, int viewY) {
        // Compares against the rectangles stored by addRect, which are already in screen
        // coordinates.
        Vector overlaps = new Vector();

        // The caller's rect is changed in place to screen coordinates.
        rect[0] -= viewX;
        rect[1] -= viewY;

        int last = visibleRects.size();
        for (int j = 0; j < last; j++) {
            int[] k = (int[]) visibleRects.elementAt(j);
            if (GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3], k[0], k[1], k[2], k[3]))
                overlaps.addElement(k);
        }

        // The returned vector holds the stored visibleRects arrays themselves, used by the caller
        // as clip rectangles.
        return (overlaps.size() == 0) ? null : overlaps;
    }

    /** Picks the minimap scale (percent) for the larger map side from the size ranges in the parameters. */
    private int pickLayerParam() {
        int[] params = layerParams;
        // params[7] is both the fallback and the scale of the first range; later matching ranges
        // override earlier ones.
        int slotIndex = params[7];
        int gridSize = map.width;
        int rowCount = map.height;
        // Ranges are tested against the larger of map.width and map.height.
        if (gridSize <= rowCount) gridSize = rowCount;

        int colRange = params[6];
        // Each range packs its inclusive lower bound in the high 16 bits and its exclusive upper
        // bound in the low 16; with params[8] = (640 << 16) | 1280 and a larger side of 800, the
        // scale becomes params[9].
        if (gridSize >= (colRange >> 16) && gridSize < (colRange & 0xFFFF)) slotIndex = params[7];

        int rowRange = params[8];
        if (gridSize >= (rowRange >> 16) && gridSize < (rowRange & 0xFFFF)) slotIndex = params[9];

        int widthRange = params[10];
        if (gridSize >= (widthRange >> 16) && gridSize < (widthRange & 0xFFFF)) slotIndex = params[11];

        return slotIndex;
    }

    /** Pixel X to tile column. */
    private int toCellX(int pixelX) {
        // Integer division truncates toward zero, so pixels from -tileWidth + 1 to -1 map to
        // column 0, not -1.
        return pixelX / tileWidth;
    }

    /** Pixel Y to tile row. */
    private int toCellY(int pixelY) {
        return pixelY / tileHeight;
    }

    /**
     * Reads palette first and layerParams second; this order must match the packet, and it has to
     * run before any renderer is built.
     */
    public static void loadParams(PacketBuffer q) {
        palette = q.readInts();
        layerParams = q.readInts();
    }

    /**
     * The steps depend on each other: tile sizes first, then the animation and metrics, map size,
     * minimap (needs mapColumns), draw lists, sprites, grid size, passability (needs tileMetrics
     * and grid size) and finally the buffer. Any exception is printed and the remaining steps are
     * skipped.
     */
    private void initialize() {
        try {
            switch (map.layerType) {
                case TILE_STATE_EMPTY: {
                    MapConfig ctx = map.owner;
                    tileWidth = ctx.tileWidth;
                    tileHeight = ctx.tileHeight;
                    tileImages = ctx.getTileImages();
                    tilePalette = map.owner.getTilePalette();
                    break;
                }
                case TILE_STATE_NOG: {
                    MapConfig ctx = map.owner;
                    tileWidth = ctx.cellWidth;
                    tileHeight = ctx.cellHeight;
                    tileSets = ctx.getTileSets();
                    tileFlags = map.owner.getTileFlags();
                    loadTileData();
                    break;
                }
                default:
                    break;
            }

            unloaded = false;
            // The old descriptor reference is dropped and a collection requested before the new
            // one is loaded; later renderers reuse it while firstLoad stays false.
            if (firstLoad) {
                animation = null;
                System.gc();
                animation = map.owner.getAnimation();
                firstLoad = false;
            }

            tileMetrics = map.owner.getTileMetrics();

            byte[][] tiles = map.tileMap;
            mapColumns = tiles[0].length;
            mapRows = tiles.length;

            buildMinimap();

            // One 4-short entry per sprite and per frame of each layer, plus 100 spare entries;
            // ensureCapacity enlarges it later if objects or projectiles need more.
            int drawListCap = (map.tileIdsA.length
                    + map.framesA[0].length
                    + map.framesB[0].length
                    + map.framesC[0].length + 100) * 4;
            // Until the first buildDrawList, drawCount spans the whole zero-filled array, whose
            // type 0 entries drawEntities skips.
            drawCount = drawListCap;
            drawList = new short[drawListCap];

            int windowCap = (map.tileIdsA.length + 100) * 4;
            nearCount = windowCap;
            nearList = new short[windowCap];
            targetCount = windowCap;
            targetList = new short[windowCap];

            // Sprites are rebuilt from the map's tileIdsA entries, so their indices match the type
            // 9 entries in the draw list.
            GameState.sprites.removeAllElements();
            // One sprite per entry in tileIdsA, created with its list index; its script gets
            // (offsets, tileIdsB) as its position.
            for (int i = 0; i < map.tileIdsA.length; ++i) {
                ExitMenuItem sprite = ExitMenuItem.create(
                        map.tilesetNames[i], map.offsets[i], map.tileIdsB[i], i);
                GameState.sprites.addElement(sprite);
            }

            // Each tile spans 2x2 passability cells; 32x24 tiles give 16x12 cells, and a 40x30
            // tile map gives an 80x60 grid.
            halfTileWidth = tileWidth >> 1;
            halfTileHeight = tileHeight >> 1;
            gridColumns = mapColumns << 1;
            gridRows = mapRows << 1;

            buildPassability();
            updateBuffer();

            // If map is smaller than the viewport, load a fill patch PNG.
            if (map.width >= GameCanvas.frameWidth && map.height >= GameCanvas.frameHeight) {
                return;
            }
            loadPatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadTileData() {
        // Used at load and again by reloadTiles after unloadTiles dropped cellTiles.
        cellTiles = map.buildLayers(tileSets);
    }

    /**
     * Records a drawn tile in a list of rectangles, extending an adjacent one
     * where possible. Entries are [x, y, w, h, srcX, srcY, srcW, srcH].
     */
    private void addOrExtendRect(Vector list, int drawX, int drawY, int column, int row) {
        // A tile already inside a recorded rectangle adds nothing, so a rectangle that grew ahead
        // of the scan absorbs later tiles.
        int last = list.size();
        for (int j = 0; j < last; j++) {
            int[] k = (int[]) list.elementAt(j);
            if (GameUtil.rectOverlaps(k[0], k[1], k[2], k[3],
                    drawX, drawY, tileWidth, tileHeight))
                return;
        }

        boolean extended = false;

        for (int j = 0; j < last; j++) {
            int[] k = (int[]) list.elementAt(j);
            // A rectangle grows right when its right edge meets drawX and it starts at or above
            // drawY, or grows down when its bottom edge meets drawY. With 32x24 tiles scanned row
            // by row over a 2x2 block, (32,0) widens the first rect to 64x24, (0,24) makes it
            // 64x48, and (32,24) then falls inside it.
            if (k[0] + k[2] == drawX && k[1] <= drawY) {
                k[2] += this.tileWidth;
                // The source size (entries 6 and 7) grows with the destination size so drawLayer
                // can map map pixels to buffer pixels through one offset.
                k[6] += this.tileWidth;
                extended = true;
            }
            else if (k[1] + k[3] == drawY && k[0] <= drawX) {
                k[3] += this.tileHeight;
                k[7] += this.tileHeight;
                extended = true;
            }
            if (extended) break;
        }

        if (!extended) {
            int[] d = new int[8];
            d[0] = drawX;
            d[1] = drawY;
            d[2] = this.tileWidth;
            d[3] = this.tileHeight;
            // The source origin is the tile's position on the map in pixels, while drawX and drawY
            // may be wrapped buffer positions.
            d[4] = column * this.tileWidth;
            d[5] = row * this.tileHeight;
            d[6] = this.tileWidth;
            d[7] = this.tileHeight;
            list.addElement(d);
        }
    }

    /**
     * Centres the camera on the player and clamps it to the map; a map smaller
     * than the view is centred instead.
     */
    public static void clampCamera() {
        // Nothing changes when there is no player.
        Unit pl = GameState.player;
        if (pl == null) return;

        // The cast keeps the low 16 bits, so positions are treated as signed 16-bit values.
        cameraX = (short) (pl.state.getPosX() - (viewWidth >> 1));
        cameraY = (short) (GameState.player.state.getPosY() - (viewHeight >> 1));

        if (cameraX < 0) cameraX = 0;
        if (cameraY < 0) cameraY = 0;

        TileMapLoader current = GameState.view.map;
        // Precedence makes this (width - viewWidth) & 0xFFFF, and the short cast turns it back
        // into a signed difference that is negative when the map is smaller than the view.
        short maxOffX = (short) (current.width - viewWidth & 0xFFFF);
        short maxOffY = (short) (current.height - viewHeight & 0xFFFF);

        if (cameraX > maxOffX) cameraX = maxOffX;
        if (cameraY > maxOffY) cameraY = maxOffY;

        // For a smaller map the camera goes to half the negative gap: a 200-pixel map in a
        // 240-pixel view gives maxOffX -40, so cameraX is first clamped from 0 to -40 and then set
        // to -20.
        if (maxOffX < 0) cameraX = (short) (maxOffX / 2);
        if (maxOffY < 0) cameraY = (short) (maxOffY / 2);
    }

    /**
     * Removes collinear waypoints, then skips waypoints that have a clear line
     * between their neighbours.
     */
    private short[][] simplifyPath(short[][] points, int radius) {
        // A null path is passed through unchanged.
        if (points == null) return null;

        Vector result = new Vector();
        int prevDx = 0, prevDy = 0;

        // A point is kept when its step to the next point differs from the previous step. For
        // (0,0),(1,0),(2,0),(3,1) the steps are (-1,0),(-1,0),(-1,-1), so (0,0) and (2,0) are
        // kept, (1,0) dropped and (3,1) appended as the last point.
        for (int i = 0; i < points.length - 1; i++) {
            int dx = points[i][0] - points[i + 1][0];
            int dy = points[i][1] - points[i + 1][1];
            if (dx != prevDx || dy != prevDy) {
                result.addElement(points[i]);
            }
            prevDx = dx;
            prevDy = dy;
        }
        result.addElement(points[points.length - 1]);

        // From each kept point, the following point is removed while point i has a clear line to
        // the one after it; removal shifts the list, so j keeps pointing at the new i + 2.
        for (int i = 0; i < result.size() - 2; i++) {
            int j = i + 2;
            while (j < result.size()) {
                short[] ta = (short[]) result.elementAt(i);
                short[] tb = (short[]) result.elementAt(j);
                // radius is passed on as the mode of hasClearLine: 0 tests pixel by pixel,
                // anything else cell by cell.
                if (!hasClearLine(ta[0], ta[1], tb[0], tb[1], radius)) {
                    break;
                }
                result.removeElementAt(i + 1);
            }
        }

        short[][] output = new short[result.size()][];
        result.copyInto(output);
        return output;
    }

    /** Marks units and sprites close to the player and fires the sprite proximity event. */
    private void updateNearbyUnits() {
        int[] rect = new int[4];
        int[] spriteRect = new int[4];
        int[] unitRect = new int[4];
        // The player's bounds are used below to detect a sprite overlapping the player.
        int[] playerRect = GameState.player.state.fillBounds(rect, false);
        boolean marked = false;
        // nearList is sorted by adjusted distance, so the first in-range unit met is the closest
        // one.
        for (int i = 0; i < nearCount; i += 4) {
            short type = nearList[i];
            short idx = nearList[i + 1];
            if (type == 5 || type == 6) {
                Unit unit = (Unit) GameState.objects.elementAt(idx);
                // Only targetable units count, and only while the player has auto-targeting on.
                if (unit != null && GameState.player.autoTarget && filterTargetable(unit) != null) {
                    unitRect = unit.state.fillBounds(unitRect, false);
                    unitRect[3] *= 2;
                    // Just one unit, the first within highlightRange, is marked near; later ones
                    // are unmarked, and the player's current target keeps its flag either way.
                    if (!marked && nearList[i + 2] <= GameCanvas.highlightRange) {
                        if (unit != GameState.player.target) {
                            unit.state.setNear(true);
                        }
                        marked = true;
                    } else if (unit != GameState.player.target) {
                        unit.state.setNear(false);
                    }
                }
            } else if (type == 9) {
                ExitMenuItem sprite = (ExitMenuItem) GameState.sprites.elementAt(idx);
                if (sprite != null) {
                    spriteRect = sprite.state.fillBounds(spriteRect, false);
                    // The sprite's box is widened by 16 pixels on each side and made 24 pixels
                    // taller before the overlap test with the player.
                    spriteRect[0] -= 16;
                    spriteRect[2] += 32;
                    spriteRect[3] += 24;
                    if (nearList[i + 2] <= GameCanvas.targetRange) {
                        sprite.state.setNear(true);
                    } else {
                        sprite.state.setNear(false);
                    }
                    if (GameUtil.rectOverlaps(playerRect[0], playerRect[1], playerRect[2], playerRect[3],
                            spriteRect[0], spriteRect[1], spriteRect[2], spriteRect[3])) {
                        // The command is sent once when the player enters the box; playerNear
                        // stays set until the boxes stop overlapping, which re-arms it.
                        if (!sprite.playerNear) {
                            sprite.sendCommand(10140, null);
                            sprite.playerNear = true;
                        }
                    } else {
                        sprite.playerNear = false;
                    }
                }
            } else if (type == 11) {
                ((Unit) GameState.objects.elementAt(idx)).state.setNear(true);
            }
        }
    }

    /** Builds the passability grid from blocking tiles and the collision rects of layers A and B. */
    private void buildPassability() {
        // Each row holds one bit per cell, cell x in bit x & 7 of byte x >> 3; 80 columns need (80
        // >> 3) + 1 = 11 bytes.
        passability = new byte[gridRows][(gridColumns >> 3) + 1];
        for (int row = 0; row < this.mapRows; row++) {
            // On packed maps the topmost non-empty layer of a cell decides whether it blocks: the
            // third layer if set, otherwise the second, otherwise the base.
            int[] packedRow = this.map.layerType == 1 ? cellTiles[row] : null;
            for (int col = 0; col < mapColumns; col++) {
                int gridX = col << 1;
                int gridY = row << 1;
                if (map.layerType == 1) {
                    int cell = packedRow[col];
                    int set;
                    if ((cell & 0x7ff) != 0) {
                        set = cell >> 7 & 0xf;
                    } else if ((0x3ff800 & cell) != 0) {
                        set = cell >> 18 & 0xf;
                        // Shifting the cell down lets the same & 0x1f read the chosen layer's tile
                        // id below.
                        cell >>= 11;
                    } else {
                        set = cell >> 29 & 7;
                        cell >>= 22;
                    }
                    int tile = (cell & 0x1f) - 1;
                    // Bit 0 of the tile's flags marks it as blocking; other tiles leave their
                    // cells free.
                    if ((tileFlags[set][tile] & 1) != 1) {
                        continue;
                    }
                } else if ((tilePalette[1][map.tileMap[row][col] & 0xff] & 1) != 1) {
                    continue;
                }
                // A blocking tile covers 2x2 grid cells
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int x = gridX + dx;
                        passability[gridY + dy][x >> 3] |= (byte) (1 << (x & 7));
                    }
                }
            }
        }
        // Collision rectangles of framesA and framesB also block cells; framesC frames do not.
        for (int layer = 0; layer < 2; layer++) {
            short[][] frames;
            if (layer == 0) {
                frames = this.map.framesA;
            } else {
                frames = this.map.framesB;
            }
            for (int k = 0; k < frames[0].length; k++) {
                short fileId = frames[0][k];
                int rectCount = tileMetrics[fileId].length >> 1;
                int maxX = gridColumns - 1;
                int maxY = gridRows - 1;
                for (int r = 0; r < rectCount; r++) {
                    int[] rects = tileMetrics[fileId];
                    int j = r << 1;
                    // Each rectangle is two ints: signed x and y offsets in the high and low 16
                    // bits, then width and height, with the offsets added to the frame's position.
                    int left = (short) (rects[j] >> 16) + frames[1][k];
                    int top = (short) (rects[j] & 0xffff) + frames[2][k];
                    int width = rects[j + 1] >> 16;
                    int height = rects[j + 1] & 0xffff;
                    // Both ends are inclusive and clamped into the grid: left 20 and width 30 with
                    // 16-pixel cells mark cells 1 to 50 / 16 = 3, so a rectangle that only touches
                    // a cell edge still marks that cell.
                    int startX = Math.min(maxX, Math.max(0, left / halfTileWidth));
                    int startY = Math.min(maxY, Math.max(0, top / halfTileHeight));
                    int endX = Math.min(maxX, Math.max(0, (left + width) / halfTileWidth));
                    int endY = Math.min(maxY, Math.max(0, (top + height) / halfTileHeight));
                    for (int y = startY; y <= endY; y++) {
                        for (int x = startX; x <= endX; x++) {
                            byte[] line = passability[y];
                            if ((line[x >> 3] >> (x & 7) & 1) != 1) {
                                line[x >> 3] |= (byte) (1 << (x & 7));
                            }
                        }
                    }
                }
            }
        }
    }

    /** Adds a drawn rect (grown by 8 pixels on each side) to the visible rects, merging it into those it overlaps. */
    private void addRect(int[] rect, int viewX, int viewY) {
        // Moved to screen coordinates and grown by 8 pixels on every side, so the repaint areas in
        // drawEntities reach a little past each drawn thing.
        rect[0] -= viewX + 8;
        rect[1] -= viewY + 8;
        rect[2] += 16;
        rect[3] += 16;
        int size = visibleRects.size();
        // The new rectangle is merged into every stored one it overlaps and is also stored itself.
        for (int j = 0; j < size; j++) {
            int[] k = (int[]) visibleRects.elementAt(j);
            if (GameUtil.rectOverlaps(k[0], k[1], k[2], k[3], rect[0], rect[1], rect[2], rect[3])) {
                GameUtil.unionRect(k, rect);
            }
        }
        // A copy is stored because callers pass arrays they reuse, such as the scratch rect in
        // drawEntities.
        int[] copy = new int[4];
        System.arraycopy(rect, 0, copy, 0, 4);
        visibleRects.addElement(copy);
    }

    /** Shell sort of [type, index, key1, key2] entries by key1, then key2. */
    private void shellSort(short[] a, int count) {
        int k;
        // count is in entries. The start gap index begins at 7 (gap 701) and rises while the gap
        // fits count / 9: for 10000 entries 701 fits under 1111 but 1577 does not, so sorting
        // starts at gap 1577. Gaps of at least count make their pass do nothing.
        for (k = 7; k < 17 && shellGaps[k] <= count / 9; k++) {}
        for (; k >= 0; k--) {
            int gap = shellGaps[k];
            for (int j = gap; j < count; j++) {
                int base = j << 2;
                // The entry being inserted is saved whole, because the shifts below overwrite its
                // slots.
                short[] key = {a[base], a[base + 1], a[base + 2], a[base + 3]};
                int l;
                for (l = j - gap; l >= 0; l -= gap) {
                    int at = l << 2;
                    // Sorted ascending by sort y, then sort x; the difference is taken in int, so
                    // two short keys cannot overflow.
                    int diff = a[at + 2] - key[2];
                    if (diff == 0) {
                        diff = a[at + 3] - key[3];
                    }
                    if (diff <= 0) {
                        break;
                    }
                    int to = l + gap << 2;
                    a[to] = a[at];
                    a[to + 1] = a[at + 1];
                    a[to + 2] = a[at + 2];
                    a[to + 3] = a[at + 3];
                }
                int to = l + gap << 2;
                a[to] = key[0];
                a[to + 1] = key[1];
                a[to + 2] = key[2];
                a[to + 3] = key[3];
            }
        }
    }

    /**
     * Checks the passability grid along a line. Mode 0 walks in pixels between
     * cell centres, any other mode walks cell by cell.
     */
    private boolean hasClearLine(int qx1, int qy1, int qx2, int qy2, int radius) {
        // Coordinates are passability cells. Mode 0 joins the cell centres in pixels and tests
        // every second pixel along the longer axis; equal points walk nothing and count as clear.
        if (radius == 0) {
            int px1 = qx1 * halfTileWidth + halfTileWidth / 2;
            int py1 = qy1 * halfTileHeight + halfTileHeight / 2;
            int px2 = qx2 * halfTileWidth + halfTileWidth / 2;
            int py2 = qy2 * halfTileHeight + halfTileHeight / 2;
            int dy = py2 - py1;
            int dx = px2 - px1;
            // Stepping along the longer axis gives at most one test per 2 pixels or per cell
            // without gaps on that axis.
            if (Math.abs(dx) > Math.abs(dy)) {
                int start = Math.min(px1, px2);
                int end = Math.max(px1, px2);
                // The walk runs from the smaller coordinate up to, but not including, the larger,
                // so one end point is never tested.
                for (int x = start; x < end; x += 2) {
                    // y is interpolated from the first point with truncating division.
                    int y = py1 + ((x - px1) * dy / dx);
                    int cellX = x / halfTileWidth;
                    int cellY = y / halfTileHeight;
                    if (((passability[cellY][cellX >> 3] >> (cellX & 7)) & 1) != 0) {
                        return false;
                    }
                }
            } else {
                int start = Math.min(py1, py2);
                int end = Math.max(py1, py2);
                for (int y = start; y < end; y += 2) {
                    int x = px1 + ((y - py1) * dx / dy);
                    int cellX = x / halfTileWidth;
                    int cellY = y / halfTileHeight;
                    if (((passability[cellY][cellX >> 3] >> (cellX & 7)) & 1) != 0) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            int dy = qy2 - qy1;
            int dx = qx2 - qx1;
            if (Math.abs(dx) > Math.abs(dy)) {
                int start = Math.min(qx1, qx2);
                int end = Math.max(qx1, qx2);
                // Cell walk from (2,3) to (6,4): dx 4 beats dy 1, x runs 2 to 5, and y = 3 + (x -
                // 2) / 4 stays 3, so cells (2,3) to (5,3) are tested.
                for (int x = start; x < end; x++) {
                    int y = qy1 + ((x - qx1) * dy / dx);
                    if (((passability[y][x >> 3] >> (x & 7)) & 1) != 0) {
                        return false;
                    }
                }
            } else {
                int start = Math.min(qy1, qy2);
                int end = Math.max(qy1, qy2);
                for (int y = start; y < end; y++) {
                    int x = qx1 + ((y - qy1) * dx / dy);
                    if (((passability[y][x >> 3] >> (x & 7)) & 1) != 0) {
                        return false;
                    }
                }
            }
            return true;
        }
    }

    public static boolean isHighlighted(Unit unit) {
        return highlightEnabled && unit != null && unit.leader != GameState.player;
    }

    private Unit findEntity(int type, int index) {
        Unit entity = null;
        // Types 5 and 6 index GameState.objects, type 9 indexes GameState.sprites, and any other
        // type gives null.
        if (type != 5 && type != 6) {
            if (type == 9) {
                try {
                    entity = (Unit) GameState.sprites.elementAt(index);
                } catch (ArrayIndexOutOfBoundsException e) {
                }
            }
        } else {
            try {
                entity = (Unit) GameState.objects.elementAt(index);
            } catch (ArrayIndexOutOfBoundsException e) {
            }
        }
        return entity;
    }

    public static boolean isAboveThreshold(int count) {
        // A limit below 1 means no limit; with a limit of 5, counts 0 to 4 pass and the sixth
        // player onward is hidden.
        int maxCount = GameCanvas.maxVisibleUnits;
        return maxCount >= 1 && count >= maxCount;
    }

    /**
     * Fills {@code list} with the frames of a layer that reach the map edge,
     * as {fileId, frame, screenX, screenY}.
     */
    private void collectBlocks(short[][] frames, Vector list, int viewX, int viewY) {
        // The list is rebuilt from scratch on each call.
        list.removeAllElements();
        int colCount = map.width;
        int rowCount = map.height;
        int offX = -viewX;
        int offY = -viewY;
        int[] rect = new int[4];
        for (int k = 0; k < frames[0].length; k++) {
            short fileIndex = frames[0][k];
            rect = animation.getBounds(rect, fileIndex);
            short frameX = frames[1][k];
            int x = rect[0] + frameX;
            rect[0] = x;
            short frameY = frames[2][k];
            int y = rect[1] + frameY;
            rect[1] = y;
            // Bounds are map pixels, so a frame whose box reaches or passes any map edge (<= 0 or
            // >= the map size) is listed, drawn later at frame 0 and at its screen position.
            if (x <= 0 || x + rect[2] >= colCount || y <= 0 || y + rect[3] >= rowCount)
                list.addElement(new int[]{fileIndex, 0, frameX + offX, frameY + offY});
        }
    }

    /**
     * Builds the sorted draw list for the view, plus the near and target lists
     * of entries within range of the player.
     */
    private void buildDrawList(int viewX, int viewY) {
        // ensureCapacity runs first so the arrays fit the current object and projectile counts.
        ensureCapacity();

        int playerX = GameState.player.state.getPosX();
        int playerY = GameState.player.state.getPosY();
        int frameW = GameCanvas.frameWidth;
        int frameH = GameCanvas.frameHeight;

        // Player always takes the first entry
        drawList[0] = 1;
        drawList[1] = 0;
        drawList[2] = (short) GameState.player.state.getPosY();
        drawList[3] = (short) GameState.player.state.getPosX();

        int yStart = 4;
        int count = 0;
        int nearPos = 0;
        int targetPos = 0;

        for (int j = 0; j < GameState.sprites.size(); j++) {
            Unit sprite = (ExitMenuItem) GameState.sprites.elementAt(j);
            int[] bounds = sprite.state.getBounds();
            // The view rectangle is in map pixels, viewX and viewY with the screen size.
            if (!GameUtil.rectOverlaps(bounds[0], bounds[1], bounds[2], bounds[3],
                    viewX, viewY, frameW, frameH)) continue;

            count++;
            short idx = (short) j;
            drawList[yStart] = 9;
            drawList[yStart + 1] = idx;
            drawList[yStart + 2] = (short) sprite.state.getPosY();
            drawList[yStart + 3] = (short) sprite.state.getPosX();

            short sortX = drawList[yStart + 3];
            short sortY = drawList[yStart + 2];
            // Sprites within nearRange also go to both lists with their plain distance and no
            // range bias.
            if (GameUtil.distance(sortX, sortY, playerX, playerY) <= GameCanvas.nearRange) {
                nearList[nearPos] = 9;
                nearList[nearPos + 1] = idx;
                nearList[nearPos + 2] = (short) GameUtil.distance(sortX, sortY, playerX, playerY);
                nearList[nearPos + 3] = 0;
                nearPos += 4;

                targetList[targetPos] = 9;
                targetList[targetPos + 1] = idx;
                targetList[targetPos + 2] = (short) GameUtil.distance(sortX, sortY, playerX, playerY);
                targetList[targetPos + 3] = 0;
                targetPos += 4;
            }
            yStart += 4;
        }

        short[][] frame = null;
        int relativeY = 0;
        int entryType = 3;
        for (int layer = 0; layer < 3; layer++) {
            switch (layer) {
                case 0:
                    frame = map.framesA;
                    // Sort y offsets: framesA frames move up by twice the map height so they sort
                    // before everything, framesB use their own y, and framesC move down by the map
                    // height so they sort after anything inside the map.
                    relativeY = -map.height * 2;
                    entryType = 2;
                    break;
                case 1:
                    frame = map.framesB;
                    relativeY = 0;
                    entryType = 3;
                    break;
                case 2:
                    frame = map.framesC;
                    relativeY = map.height;
                    entryType = 4;
                    break;
            }
            int[] bounds = new int[4];
            for (int k = 0; k < frame[0].length; k++) {
                short fileIndex = frame[0][k];
                bounds = animation.getBounds(bounds, fileIndex);
                bounds[0] += frame[1][k];
                bounds[1] += frame[2][k];
                if (GameUtil.rectOverlaps(bounds[0], bounds[1], bounds[2], bounds[3], viewX, viewY, frameW, frameH)) {
                    count++;
                    drawList[yStart] = (short) entryType;
                    drawList[yStart + 1] = (short) k;
                    drawList[yStart + 2] = (short) (frame[2][k] + relativeY);
                    drawList[yStart + 3] = frame[1][k];
                    yStart += 4;
                }
            }
        }

        int[] rect = new int[4];
        int shownUnits = 0;
        for (int j = 0; j < GameState.objects.size(); j++) {
            Unit unit = (Unit) GameState.objects.elementAt(j);
            byte type = unit.getType();
            // Only object types 1, 3, 5 and 6 are drawn from GameState.objects.
            if (type != 1 && type != 3 && type != 5 && type != 6) continue;
            if (type == 6 && isHighlighted(unit)) continue;

            rect = unit.state.fillBounds(rect, false);
            if (!GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3], viewX, viewY, frameW, frameH)) continue;
            // Units whose home x differs from map.version or whose home y differs from the
            // player's are left out.
            if (unit.state.getHomeX() != map.version || unit.state.getHomeY() != GameState.player.state.getHomeY()) continue;

            if (type == 1) {
                // Type 1 units are NetPlayer instances; past the limit they are flagged hidden and
                // skipped, otherwise counted towards it.
                if (isAboveThreshold(shownUnits)) {
                    ((NetPlayer) unit).hidden = true;
                    continue;
                }
                ((NetPlayer) unit).hidden = false;
                shownUnits++;
                // Object type 1 is drawn as type 6, type 6 as 11, and types 3 and 5 both as 5.
                drawList[yStart] = 6;
            } else if (type == 6) {
                drawList[yStart] = 11;
            } else {
                drawList[yStart] = 5;
            }
            count++;

            short idx = (short) j;
            drawList[yStart + 1] = idx;
            drawList[yStart + 2] = (short) unit.state.getPosY();
            drawList[yStart + 3] = (short) unit.state.getPosX();
            short sortX = drawList[yStart + 3];
            short sortY = drawList[yStart + 2];
            yStart += 4;

            if (GameUtil.distance(sortX, sortY, playerX, playerY) <= GameCanvas.nearRange) {
                if (type == 1) {
                    nearList[nearPos] = 6;
                    targetList[targetPos] = 6;
                } else if (type == 6) {
                    nearList[nearPos] = 11;
                    targetList[targetPos] = 11;
                } else {
                    nearList[nearPos] = 5;
                    targetList[targetPos] = 5;
                }
                nearList[nearPos + 1] = idx;
                targetList[targetPos + 1] = idx;

                // The stored key is the distance minus a bias chosen by type, aggressive flag and
                // cache entry; with distance 100 and a bias of 40 the entry sorts and tests as 60,
                // which puts it ahead of unbiased entries.
                int dist = GameUtil.distance(sortX, sortY, playerX, playerY);
                if (type != 3 && type != 5) {
                    if (!unit.aggressive) {
                        nearList[nearPos + 2] = (short) (dist - AutoTargetUnit.rangeFar);
                        targetList[targetPos + 2] = (short) (dist - AutoTargetUnit.speedMax);
                    } else if (GameState.cache.get(new Integer(unit.getIndex())) == null) {
                        nearList[nearPos + 2] = (short) (dist - AutoTargetUnit.rangeMax);
                        targetList[targetPos + 2] = (short) (dist - AutoTargetUnit.turnRate);
                    } else {
                        nearList[nearPos + 2] = (short) (dist - AutoTargetUnit.speedNear);
                        targetList[targetPos + 2] = (short) (dist - AutoTargetUnit.turnRateMax);
                    }
                } else if (!unit.aggressive) {
                    nearList[nearPos + 2] = (short) (dist - AutoTargetUnit.rangeNear);
                    targetList[targetPos + 2] = (short) (dist - AutoTargetUnit.speedMid);
                } else {
                    nearList[nearPos + 2] = (short) (dist - AutoTargetUnit.rangeMid);
                    targetList[targetPos + 2] = (short) (dist - AutoTargetUnit.speedFar);
                }
                nearList[nearPos + 3] = 0;
                targetList[targetPos + 3] = 0;
                nearPos += 4;
                targetPos += 4;
            }
        }

        // Projectiles are only drawn; they never enter the near or target lists.
        for (int j = 0; j < GameState.projectiles.size(); j++) {
            Unit unit = (Unit) GameState.projectiles.elementAt(j);
            rect = unit.state.fillBounds(rect, false);
            if (!GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3], viewX, viewY, frameW, frameH)) continue;
            drawList[yStart] = 10;
            drawList[yStart + 1] = (short) j;
            drawList[yStart + 2] = (short) unit.state.getPosY();
            drawList[yStart + 3] = (short) unit.state.getPosX();
            yStart += 4;
        }

        if (count == -1) {
            drawCount = 0;
            nearCount = 0;
        } else {
            // The counts are in shorts, and shellSort takes the entry count, hence the >> 2.
            drawCount = yStart;
            shellSort(drawList, yStart >> 2);
            nearCount = nearPos;
            shellSort(nearList, nearPos >> 2);
            targetCount = targetPos;
            shellSort(targetList, targetPos >> 2);
        }
    }

    /** Draws a range of tiles and their still layer frames into the wrapping back buffer. */
    private void redrawRegion(int startX, int startY, int endX, int endY) {
        Vector list = new Vector();

        // Tiles go to the buffer at (column mod windowColCount, row mod windowRowCount), so the
        // buffer wraps like a ring; with 9 window columns and 32-pixel tiles, column 11 lands at x
        // 64.
        for (int j = startY; j <= endY; j++) {
            if (j < 0 || j >= mapRows) continue;

            Object rowData;
            if (map.layerType == 0) {
                rowData = map.tileMap[j];
            } else {
                // Packed maps draw nothing while the cells are unloaded.
                if (unloaded) continue;
                rowData = cellTiles[j];
            }

            int destY = j % windowRowCount * tileHeight;

            for (int i = startX; i <= endX; i++) {
                if (i < 0 || i >= mapColumns) continue;

                int destX = i % windowColCount * tileWidth;
                drawTile(this.bufferGraphics, destX, destY, i, j, rowData);
                addOrExtendRect(list, destX, destY, i, j);
            }
        }

        int[] k = new int[4];
        for (int j = 0; j < list.size(); j++) {
            int[] entry = (int[]) list.elementAt(j);

            // The base offset is buffer position minus map position: a rect at buffer x 64 from
            // map x 352 gives -288, so a frame at map x 360 lands at buffer x 72.
            drawLayer(this.bufferGraphics, map.framesA, entry[4], entry[5], entry[6], entry[7], entry[0] - entry[4], entry[1] - entry[5], k);
            drawLayer(this.bufferGraphics, map.framesB, entry[4], entry[5], entry[6], entry[7], entry[0] - entry[4], entry[1] - entry[5], k);
            drawLayer(this.bufferGraphics, map.framesC, entry[4], entry[5], entry[6], entry[7], entry[0] - entry[4], entry[1] - entry[5], k);
        }
    }

    /** Draws the layer frames at the map edge, collecting them again when the view moved. */
    private void drawBlocks(CanvasPainter g, int viewX, int viewY) {
        // A set layerDirty recollects without storing the view position; otherwise the lists are
        // rebuilt only when the view moved.
        if (layerDirty) {
            layerDirty = false;
            collectBlocks(map.framesA, blockListA, viewX, viewY);
            collectBlocks(map.framesB, blockListB, viewX, viewY);
            collectBlocks(map.framesC, blockListC, viewX, viewY);
        } else if (lastViewX != viewX || lastViewY != viewY) {
            this.lastViewX = viewX;
            this.lastViewY = viewY;

            collectBlocks(map.framesA, blockListA, viewX, viewY);
            collectBlocks(map.framesB, blockListB, viewX, viewY);
            collectBlocks(map.framesC, blockListC, viewX, viewY);
        }

        for (int j = 0; j < blockListA.size(); j++) {
            int[] k = (int[]) blockListA.elementAt(j);
            animation.drawFrame(g, k[0], k[1], k[2], k[3]);
        }
        for (int j = 0; j < blockListB.size(); j++) {
            int[] k = (int[]) blockListB.elementAt(j);
            animation.drawFrame(g, k[0], k[1], k[2], k[3]);
        }
        for (int j = 0; j < blockListC.size(); j++) {
            int[] k = (int[]) blockListC.elementAt(j);
            animation.drawFrame(g, k[0], k[1], k[2], k[3]);
        }
    }

    private void drawEffects(CanvasPainter g, int viewX, int viewY) {
        try {
            int i = effects.size();
            // An exception from one effect is printed and ends effect drawing for this frame, and
            // render goes on.
            for (int j = 0; j < i; j++) {
                ((MapEffect) effects.valueAt(j)).draw(g, viewX, viewY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the map through the wrapping back buffer, redrawing only the tile
     * columns and rows that scrolled in. Falls back to direct drawing.
     */
    private void drawBuffered(CanvasPainter g, int viewX, int viewY) {
        // Without a buffer image the map is drawn tile by tile each frame.
        if (!useBuffer || bufferImage == null) {
            drawDirect(g, viewX, viewY);
            return;
        }

        // qT and rT are the first visible tile column and row; projX and projY the last ones the
        // window can hold.
        int qT = viewX / tileWidth;
        int projX = windowColCount + qT - 1;
        int rT = viewY / tileHeight;
        int projY = windowRowCount + rT - 1;

        if (this.needsRedraw) {
            this.needsRedraw = false;
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
            this.redrawRegion(qT, rT, projX, projY);
            this.windowStartX = qT;
            this.windowEndX = projX;
            this.windowStartY = rT;
            this.windowEndY = projY;
        }

        // Moving left redraws from the new first column up to the old first column - 1 (at most
        // the new last one); moving right redraws from the old last column + 1 (or the new first,
        // after a jump) up to the new last. With window 3..11 and qT 5, columns 12 and 13 are
        // redrawn and the window becomes 5..13.
        if (windowStartX != qT) {
            int startX;
            int endX = projX;
            if (qT < this.windowStartX) {
                int before = this.windowStartX - 1;
                startX = qT;
                endX = (before > projX) ? projX : before;
            } else {
                startX = this.windowEndX + 1;
                if (startX < qT) startX = qT;
            }
            // New columns are drawn over the old row range, and the row pass below uses the
            // updated column range, so the corner is covered once.
            this.redrawRegion(startX, this.windowStartY, endX, this.windowEndY);
            this.windowStartX = qT;
            this.windowEndX = projX;
        }

        if (this.windowStartY != rT) {
            int startY;
            int endY = projY;
            if (rT < windowStartY) {
                int before = this.windowStartY - 1;
                startY = rT;
                endY = (before > projY) ? projY : before;
            } else {
                startY = this.windowEndY + 1;
                if (startY < rT) startY = rT;
            }
            this.redrawRegion(windowStartX, startY, windowEndX, endY);
            this.windowStartY = rT;
            this.windowEndY = projY;
        }

        // Copy the buffer to the screen, split where it wraps around
        int drawX = viewX % bufferWidth;
        int indexX = (viewX + GameCanvas.frameWidth) % bufferWidth;
        int destY = viewY % bufferHeight;
        int dstY = (viewY + GameCanvas.frameHeight) % bufferHeight;

        int snapshotX = g.getClipLeft();
        int snapshotY = g.getClipTop();
        int snapshotW = g.getClipWidth();
        int snapshotH = g.getClipHeight();

        // With bufferWidth 288 and a 240-pixel screen, viewX 600 gives 24 and 264, one piece;
        // viewX 700 gives 124 and 76, so 164 pixels come from buffer x 124 and the last 76 from
        // buffer x 0.
        if (indexX > drawX) {
            if (dstY > destY) {
                g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY - destY, 0);
            } else {
                // The view wraps only vertically: the top piece is clipped to the rows left below
                // destY, and the bottom piece is drawn from the top of the buffer.
                g.clipRect(bufferOffsetX, bufferOffsetY, GameCanvas.frameWidth, bufferHeight - destY);
                g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY - destY, 0);
                g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
                g.clipRect(bufferOffsetX, bufferOffsetY + bufferHeight - destY, GameCanvas.frameWidth, dstY);
                g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY + bufferHeight - destY, 0);
            }
        } else if (dstY > destY) {
            // The view wraps only horizontally: left and right pieces, each clipped before
            // drawing.
            g.clipRect(bufferOffsetX, bufferOffsetY, bufferWidth - drawX, GameCanvas.frameHeight);
            g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY - destY, 0);
            g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
            g.clipRect(bufferOffsetX + bufferWidth - drawX, bufferOffsetY, indexX, GameCanvas.frameHeight);
            g.drawImage(this.bufferImage, bufferOffsetX + bufferWidth - drawX, bufferOffsetY - destY, 0);
        } else {
            // The view wraps on both axes, giving four pieces, with the saved clip restored before
            // each new clipRect.
            g.clipRect(bufferOffsetX, bufferOffsetY, bufferWidth - drawX, bufferHeight - destY);
            g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY - destY, 0);
            g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
            g.clipRect(bufferOffsetX + bufferWidth - drawX, bufferOffsetY, indexX, bufferHeight - destY);
            g.drawImage(this.bufferImage, bufferOffsetX + bufferWidth - drawX, bufferOffsetY - destY, 0);
            g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
            g.clipRect(bufferOffsetX, bufferOffsetY + bufferHeight - destY, bufferWidth - drawX, dstY);
            g.drawImage(this.bufferImage, bufferOffsetX - drawX, bufferOffsetY + bufferHeight - destY, 0);
            g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
            g.clipRect(bufferOffsetX + bufferWidth - drawX, bufferOffsetY + bufferHeight - destY, indexX, dstY);
            g.drawImage(this.bufferImage, bufferOffsetX + bufferWidth - drawX, bufferOffsetY + bufferHeight - destY, 0);
        }

        // A map smaller than the screen also shows the frames at its edge
        if (GameCanvas.frameWidth > map.width || GameCanvas.frameHeight > map.height) {
            g.pushClip(0, 0, GameCanvas.frameWidth, GameCanvas.frameHeight);
            drawBlocks(g, viewX, viewY);
        }

        // The clip saved at the start is restored.
        g.pushClip(snapshotX, snapshotY, snapshotW, snapshotH);
    }

    /** Draws the visible tiles straight to the screen without the back buffer. */
    private void drawDirect(CanvasPainter g, int viewX, int viewY) {
        // The visible tile range runs from the clamped start up to one tile past the screen edge,
        // exclusive and capped at the map size.
        int startX = toCellX(viewX);
        int startY = toCellY(viewY);
        if (startX < 0) startX = 0;
        int endX = Math.min(mapColumns, toCellX(GameCanvas.frameWidth + viewX) + 1);
        int endY = Math.min(mapRows, toCellY(GameCanvas.frameHeight + viewY) + 1);

        if (startY < 0) startY = 0;

        for (int i = startY; i < endY; i++) {
            if (i < 0 || i >= mapRows) continue;

            Object rowData;
            if (map.layerType == 0) {
                rowData = map.tileMap[i];
            } else {
                if (unloaded) continue;
                rowData = cellTiles[i];
            }

            for (int j = startX; j < endX; j++) {
                if (j < 0 || j >= mapColumns) continue;

                // Tiles are placed at their map pixel position minus the view, with no wrapping.
                drawTile(g, tileWidth * j - viewX, this.tileHeight * i - viewY, j, i, rowData);
            }
        }
    }

    /**
     * Draws one layer frame and, if {@code advance} is set, steps its animation
     * on even ticks.
     *
     * @param fileData [0] animation ids, [1] x, [2] y, [3] current frames
     */
    private void drawLayerCell(CanvasPainter g,
                               int viewX, int viewY,
                               short[][] fileData,
                               int index,
                               boolean advance) {
        short fileId = fileData[0][index];
        int tileOffsetX = fileData[1][index] - viewX;
        int tileOffsetY = fileData[2][index] - viewY;
        int frame = fileData[3][index];

        animation.drawFrame(g, fileId, frame, tileOffsetX, tileOffsetY);

        if (advance) {
            // Frames advance only on even frameCount values, at half the tick rate, and wrap to 0
            // at the frame count: frame 3 of a 4-frame animation becomes 4 and then 0.
            if ((GameCanvas.frameCount & 1) == 0) frame++;
            int next = frame < animation.getFrameCount(fileId) ? frame : 0;
            fileData[3][index] = (short) next;
        }
    }

    /** Draws the patch image centred on the map. */
    public void drawPatch(CanvasPainter g, int viewX, int viewY) {
        if (patch == null) return;

        // The caller's clip is saved and restored around the patch drawing.
        int sX = g.getClipLeft();
        int sY = g.getClipTop();
        int sW = g.getClipWidth();
        int sH = g.getClipHeight();
        // Precedence makes this (frame size - map size) >> 1, so a patch 40 pixels larger than the
        // map shifts by 20.
        int offX = patch.getFrameHeight(0) - map.width >> 1;
        int offY = patch.getFrameWidth(0) - map.height >> 1;

        g.pushClip(0, 0, GameCanvas.frameWidth, GameCanvas.frameHeight);
        this.patch.draw(g, 0, -viewX - offX, -viewY - offY);
        g.pushClip(sX, sY, sW, sH);
    }

    /** Draws the minimap with its frame, bar, unit dots and icons. */
    public void drawMarkers(CanvasPainter g, int x, int y) {
        // Nothing is drawn while unloaded, since the pixels and blink timer are freed then.
        if (unloaded) return;

        int mapDotSize = layerParams[3];
        g.setColor(layerParams[4]);
        g.strokeRect(x, y, minimapWidth - 1, minimapHeight - 1);
        g.setColor(layerParams[5]);
        g.strokeRect(x + 1, y + 1, minimapWidth - 3, minimapHeight - 3);

        // The pixel area is inset by 2 inside the two 1-pixel frame rectangles, which is the 4
        // pixels that buildMinimap added to the size.
        int areaX = x + 2;
        int areaY = y + 2;
        int areaW = minimapWidth - 4;
        int areaH = minimapHeight - 4;
        int mapPixelW = mapColumns * tileWidth;
        int mapPixelH = mapRows * tileHeight;
        int half = mapDotSize / 2;

        // Opaque black draws the pixels directly, 0 draws nothing, anything else uses a cached image
        int bgStyle = layerParams[0];
        if (bgStyle == -16777216) {
            g.drawPixels(pixels, 0, areaW, areaX, areaY, areaW, areaH, false);
        } else if (bgStyle != 0) {
            // The image is built once and reused until buildMinimap clears cachedBuffer.
            if (cachedBuffer == null) cachedBuffer = Image.createRGBImage(pixels, areaW, areaH, true);
            g.drawImage(cachedBuffer, areaX, areaY, 20);
        }

        g.setColor(layerParams[layerIndex + 16]);
        int barWidth = layerParams[14];
        // A bar width of 0 means the full inner width; the bar sits just under the pixel area.
        g.fillRect(x + 1, areaY + areaH + 2, barWidth == 0 ? minimapWidth - 2 : barWidth, layerParams[15]);

        int ex = GameState.objects.size();
        for (int j = 0; j < ex; j++) {
            Unit u = (Unit) GameState.objects.elementAt(j);
            // Map pixels scale to the area: x 640 on a 1280-pixel-wide map with a 60-pixel area
            // gives dot x 30.
            int dotX = u.state.getPosX() * areaW / mapPixelW;
            int dotY = u.state.getPosY() * areaH / mapPixelH;
            // Units from another map (home x not map.version) are skipped; savedState supplies one
            // colour per blink frame, picked by animTimer[1].
            if (u.savedState != null && u.state.getHomeX() == map.version && u.extraData == null) {
                g.setColor(u.savedState[animTimer[1]]);
                g.fillRect(dotX + areaX - half, dotY + areaY - half, mapDotSize, mapDotSize);
            }
            if (u.state.getHomeX() == map.version) {
                // A unit with extraData gets an icon instead of a dot: element 0 names a global
                // TileSet and element 1 is the frame.
                Object[] icon = u.extraData;
                if (icon != null) {
                    ((TileSet) GameUtil.getGlobalObject((String) icon[0])).drawAnchored(
                            g, (Integer) u.extraData[1],
                            dotX + areaX - half, dotY + areaY - half,
                            0, 3
                    );
                }
            }
        }

        ex = GameState.sprites.size();
        for (int j = 0; j < ex; j++) {
            Unit u = (Unit) GameState.sprites.elementAt(j);
            // Sprites get only coloured dots, and only when they have savedState.
            if (u.savedState == null) continue;
            int dotX = u.state.getPosX() * areaW / mapPixelW;
            int dotY = u.state.getPosY() * areaH / mapPixelH;
            g.setColor(u.savedState[animTimer[1]]);
            g.fillRect(dotX + areaX - half, dotY + areaY - half, mapDotSize, mapDotSize);
        }
    }

    public Unit findFirstNearbyUnit() {
        // The player's target is refreshed before the list is read.
        GameState.player.refreshTarget();
        short[] list = targetList;
        int count = targetCount;
        Unit unit = null;
        if (list == null) {
            return null;
        }
        // targetList is sorted by adjusted distance, so the first match is the nearest.
        for (int i = 0; i < count; i += 4) {
            short type = list[i];
            short idx = list[i + 1];
            // Only type 5 entries within targetRange whose unit is still in range of the object
            // list, not dead and not aggressive are returned.
            if (type == 5 && list[i + 2] <= GameCanvas.targetRange && idx < GameState.objects.size()) {
                unit = (Unit) GameState.objects.elementAt(idx);
                if (unit != null && !unit.dead && !unit.aggressive) {
                    return unit;
                }
            }
        }
        return null;
    }

    public Unit findNearbyTarget() {
        GameState.player.refreshTarget();
        short[] list = targetList;
        int count = targetCount;
        if (list == null) {
            return null;
        }
        // With manual select on, allies pass as well.
        boolean all = AutoTargetUnit.isManualSelect();
        for (int i = 0; i < count; i += 4) {
            short type = list[i];
            short idx = list[i + 1];
            if (type == 5 && list[i + 2] <= GameCanvas.targetRange) {
                Unit candidate = findEntity(type, idx);
                // A null candidate is rejected by filterTargetable, so only aggressive type 5
                // units can be returned here.
                if (candidate == null || candidate.aggressive) {
                    Unit target = filterTargetable(candidate);
                    if (target != null && (all || !AutoTargetUnit.isValidAlly(target))) {
                        return target;
                    }
                }
            }
        }
        return null;
    }

    public Unit findTarget(boolean near) {
        short[] list = targetList;
        int count = targetCount;
        // near picks the near list, whose bias values differ from those of the target list.
        if (near) {
            list = nearList;
            count = nearCount;
        }
        if (list == null) {
            return null;
        }
        boolean all = AutoTargetUnit.isManualSelect();
        for (int i = 0; i < count; i += 4) {
            short type = list[i];
            short idx = list[i + 1];
            // Any entry type is accepted if its biased distance is within targetRange and the unit
            // passes filterTargetable.
            if (list[i + 2] <= GameCanvas.targetRange) {
                Unit target = filterTargetable(findEntity(type, idx));
                if (target != null && (all || !AutoTargetUnit.isValidAlly(target))) {
                    return target;
                }
            }
        }
        return null;
    }

    /** Returns the target after {@code current} in the target list, wrapping around. */
    public Unit findNextTarget(Unit current) {
        short[] list = targetList;
        Unit found = null;
        if (list == null) {
            return null;
        }
        boolean all = AutoTargetUnit.isManualSelect();
        int i = 0;
        // -4 means current was not found, so the forward search starts at entry 0.
        int currentPos = -4;
        if (current != null) {
            for (int j = 0; j < targetCount; j += 4) {
                short[] entries = targetList;
                if (filterTargetable(findEntity(entries[j], entries[j + 1])) == current) {
                    currentPos = j;
                    break;
                }
            }
        }
        // The search runs forward from the entry after current, then wraps from the start up to,
        // but not including, current; when current is the only valid target the result is null.
        for (int j = currentPos + 4; j < targetCount; j += 4) {
            short[] entries = targetList;
            Unit target = filterTargetable(findEntity(entries[j], entries[j + 1]));
            if (target != null && (all || !AutoTargetUnit.isValidAlly(target))) {
                found = target;
                break;
            }
        }
        if (found == null) {
            for (; i < currentPos; i += 4) {
                short[] entries = targetList;
                Unit target = filterTargetable(findEntity(entries[i], entries[i + 1]));
                if (target != null && (all || !AutoTargetUnit.isValidAlly(target))) {
                    return target;
                }
            }
            return found;
        }
        return found;
    }

    public int[] getMinimapSize() {
        // A new array on each call, with the 4-pixel border included.
        return new int[]{minimapWidth, minimapHeight};
    }

    /** Renders the whole map into an image and scales it by the zoom ratio into {@link #minimap}. */
    public void renderMinimap() {
        // Needs initialize to have run, since drawList is allocated there.
        if (drawList == null) return;

        Image miniMapR = Image.create(map.width, map.height);
        CanvasPainter mg = miniMapR.getGraphics();

        int columns = mapColumns;
        int rows = mapRows;
        Vector visualSize = new Vector();

        // The j < 0 and j >= mapRows guards make the bound <= rows behave like < rows.
        for (int j = 0; j <= rows; j++) {
            if (j < 0 || j >= mapRows) continue;

            Object rowData;
            if (map.layerType == 0) {
                rowData = map.tileMap[j];
            } else {
                if (unloaded) continue;
                rowData = cellTiles[j];
            }

            // Since j stays below rows, j % rows is just j and the image is not wrapped.
            int destY = (j % rows) * this.tileHeight;

            for (int tile = 0; tile <= columns; tile++) {
                if (tile < 0 || tile >= this.mapColumns) continue;
                int dstX = (tile % columns) * this.tileWidth;

                drawTile(mg, dstX, destY, tile, j, rowData);
                addOrExtendRect(visualSize, dstX, destY, tile, j);
            }
        }

        int[] rBR = new int[4];
        // Still frames of all three layers are drawn over the tile rectangles, as in redrawRegion;
        // animated frames are left out.
        for (int j = 0; j < visualSize.size(); j++) {
            int[] k = (int[]) visualSize.elementAt(j);
            int cpW = k[6], cpH = k[7];
            drawLayer(mg, map.framesA,
                    k[4], k[5], cpW, cpH,
                    k[0] - k[4], k[1] - k[5], rBR);
            drawLayer(mg, map.framesB,
                    k[4], k[5], cpW, cpH,
                    k[0] - k[4], k[1] - k[5], rBR);
            drawLayer(mg, map.framesC,
                    k[4], k[5], cpW, cpH,
                    k[0] - k[4], k[1] - k[5], rBR);
        }

        int minimapW = map.width * zoomNumerator / zoomDenominator;
        int minimapH = map.height * zoomNumerator / zoomDenominator;

        // Each side is at least 1 pixel, so a tiny zoom still yields a valid image.
        if (minimapW < 1) minimapW = 1;
        if (minimapH < 1) minimapH = 1;

        minimap = GameUtil.resizeImage(miniMapR, minimapW, minimapH);
    }

    /** Sizes the back buffer to cover the screen plus a partial tile on each axis. */
    public void updateBuffer() {
        if (!useBuffer) return;

        // One tile more than fits the screen, or two more when the screen is not a multiple of the
        // tile size: a 240-pixel screen with 32-pixel tiles holds 7 tiles with 16 pixels left
        // over, so the window gets 9 columns and 288 pixels.
        int columns = GameCanvas.frameWidth / tileWidth;
        windowColCount = columns + 1;
        int rows = GameCanvas.frameHeight / tileHeight;
        windowRowCount = rows + 1;

        if (GameCanvas.frameWidth % tileWidth != 0) {
            columns += 2;
            windowColCount = columns;
        }
        if (GameCanvas.frameHeight % tileHeight != 0) {
            rows += 2;
            windowRowCount = rows;
        }

        bufferWidth = windowColCount * tileWidth;
        bufferHeight = windowRowCount * tileHeight;

        // The image is recreated only when its size changed, but the painter is fetched again and
        // a full redraw forced either way.
        if (bufferImage == null ||
                bufferImage.getWidth() != bufferWidth || bufferImage.getHeight() != bufferHeight) {
            bufferImage = Image.create(bufferWidth, bufferHeight);
        }

        this.bufferGraphics = bufferImage.getGraphics();
        needsRedraw = true;
    }

    /** Reloads tile data released by {@link #unloadTiles()}. */
    public void reloadTiles() {
        // Does nothing unless unloadTiles ran; the passability grid is kept across unloading and
        // is not rebuilt.
        if (!unloaded) return;

        System.gc();

        if (map.layerType == 1) {
            loadTileData();
        }
        buildMinimap();

        unloaded = false;
        needsRedraw = true;
    }

    public void loadPatch() {
        // The name is patch_ followed by the map version and .png.
        byte[] data = GameCanvas.loader.loadData(
                "patch_" + String.valueOf(map.version) + ".png");
        if (data != null) {
            try {
                this.patch = new TileSet(data);
            } catch (Exception e) {
                this.patch = null;
                e.printStackTrace();
            }
        } else {
            this.patch = null;
        }
        System.gc();
    }

    public int addEffect(Animation anims, TileSet images, int x, int y, int i, int j, int k) {
        // The id is the key in the shared static effects map and is what removeEffect takes.
        int id = idSource.nextId();
        MapEffect ef = new MapEffect(anims, images, x, y, i, j, k);
        effects.put(new Integer(id), ef);
        return id;
    }

    /** Computes the minimap size and, when a fill style is set, its pixels from the tile flags. */
    public void buildMinimap() {
        int scale = pickLayerParam();
        int alphaMask = layerParams[0];
        // The scale is in percent of the tile counts: 80 columns at 75 give 60 pixels.
        int width = minimapWidth = mapColumns * scale / 100;
        int height = minimapHeight = mapRows * scale / 100;
        animTimer = new int[2];
        // With layerParams[0] at 0 no pixels are built, and drawMarkers draws no background.
        if (alphaMask != 0) {
            this.pixels = new int[width * height];
            // Clearing the cached image makes drawMarkers build it again from the new pixels.
            cachedBuffer = null;
            for (int py = 0; py < minimapHeight; py++) {
                // Each pixel samples the cell at px * 100 / scale, clamped to the last column or
                // row.
                int row = Math.min(py * 100 / scale, mapRows - 1);
                int[] packedRow = this.map.layerType == 1 ? cellTiles[row] : null;
                for (int px = 0; px < minimapWidth; px++) {
                    int col = Math.min(px * 100 / scale, mapColumns - 1);
                    byte flags;
                    if (map.layerType == 1) {
                        int cell = packedRow[col];
                        int set;
                        if ((cell & 0x7ff) != 0) {
                            set = cell >> 7 & 0xf;
                        } else if ((0x3ff800 & cell) != 0) {
                            set = cell >> 18 & 0xf;
                            cell >>= 11;
                        } else {
                            set = cell >> 29 & 7;
                            cell >>= 22;
                        }
                        int tile = (cell & 0x1f) - 1;
                        flags = tileFlags[set][tile];
                    } else {
                        flags = tilePalette[1][map.tileMap[row][col] & 0xff];
                    }
                    // layerParams[0] is ORed into every palette colour as its high bits.
                    this.pixels[minimapWidth * py + px] = palette[flags >> 1 & 0x1f] | alphaMask;
                }
            }
        }
        // The border is added after the pixel array was sized, and drawMarkers takes the 4 away
        // again.
        minimapWidth += 4;
        minimapHeight += 4;
        // The blink timer starts again at tick 0, frame 0.
        animTimer = new int[4];
    }

    public void addSpriteCommand(FrameSprite sprite, int x, int y, boolean priority) {
        // Type 2 commands carry a FrameSprite; priority puts the command in the list drawn last.
        DrawCommand cmd = new DrawCommand(this);
        cmd.type = 2;
        cmd.content = sprite;
        cmd.x = x;
        cmd.y = y;
        if (priority)
            topCommands.addElement(cmd);
        else
            bottomCommands.addElement(cmd);
    }

    /** Releases the large tile data arrays to free memory. */
    public void unloadTiles() {
        // Only cellTiles, the minimap pixels and the blink timer are dropped; the passability grid
        // and draw lists stay.
        if (unloaded) return;

        unloaded = true;

        cellTiles = null;
        pixels = null;
        animTimer = null;

        System.gc();
    }

    public void addTextListCommand(String[] lines, int x, int y, boolean onTop) {
        VarWidget eff = new VarWidget(this, lines, x, y);
        // onTop puts the widget in the list drawn after the bottom commands.
        if (onTop)
            topCommands.addElement(eff);
        else
            bottomCommands.addElement(eff);
    }

    public void removeEffect(int index) {
        effects.remove(new Integer(index));
    }

    public void addFrameCommand(SpriteFrame sfi,
                                int x,
                                int y,
                                boolean priority) {
        DrawCommand cmd = new DrawCommand(this);
        // Type 1 commands carry a SpriteFrame.
        cmd.type = 1;
        cmd.content = sfi;
        cmd.x = x;
        cmd.y = y;
        if (priority)
            topCommands.addElement(cmd);
        else
            bottomCommands.addElement(cmd);
    }

    /**
     * Finds a path on the passability grid with a breadth-first search whose
     * queue puts cells heading towards the destination in front.
     *
     * @return the simplified path as (x, y) pairs, or null
     */
    public short[][] findPath(int srcX, int srcY, int destX, int destY, int radius) {
        // Arguments are passability cells. Out-of-grid ends, equal ends and a blocked destination
        // give null.
        if (srcX < 0 || srcX >= gridColumns || srcY < 0 || srcY >= gridRows) return null;
        if (destX < 0 || destX >= gridColumns || destY < 0 || destY >= gridRows) return null;
        if (srcX == destX && srcY == destY) return null;
        if (((passability[destY][destX >> 3] >> (destX & 7)) & 1) != 0) return null;

        // Cost per cell: 0 = unvisited, -1 = blocked, otherwise 1 + path cost
        short[][] dist = new short[gridRows][gridColumns];

        // The queue is a ring of (rows + columns) * 16 shorts; each cell packs x << 8 | y, so both
        // coordinates must stay under 256.
        int pathLen = gridRows + gridColumns << 4;
        short[] path = new short[pathLen];
        dist[srcY][srcX] = 1;
        path[0] = (short) (srcX << 8 | srcY);
        int rp = 0;
        int wp = 1;

        while (rp != wp) {
            short packedRef = path[rp];
            int ax = (packedRef >> 8) & 0xff;
            int ay = packedRef & 0xff;
            short fromCost = dist[ay][ax];
            rp++;
            if (rp >= pathLen) rp = 0;

            // The search stops the first time the destination is taken from the queue.
            if (ax == destX && ay == destY) {
                int icost = dist[destY][destX];
                // The result array is sized by the cost, an upper bound on the steps since each
                // costs at least 2, and trimmed below.
                short[][] result = new short[icost][2];
                int infoRp = icost - 1;
                int ix = destX, iy = destY;

                // The path is walked back from the destination through any neighbour whose cost is
                // this cost minus that step's cost. Source (0,0) to (2,1): the destination holds
                // 6, (1,1) holds 4 and the source 1, so the result is (1,1),(2,1) without the
                // source.
                while (ix != srcX || iy != srcY) {
                    result[infoRp][0] = (short) ix;
                    result[infoRp][1] = (short) iy;
                    infoRp--;
                    // Step back to a neighbour whose cost leads here
                    for (int d = 0; d < 8; d++) {
                        byte[] step = NEIGHBOR_OFFSETS[d];
                        int px = ix + step[0];
                        int py = iy + step[1];
                        byte stepCost = step[2];
                        if (px >= 0 && px < gridColumns && py >= 0 && py < gridRows) {
                            int pcost = icost - stepCost;
                            if (dist[py][px] == pcost) {
                                ix = px;
                                iy = py;
                                icost = pcost;
                                break;
                            }
                        }
                    }
                }

                int actualLen = result.length - infoRp - 1;
                short[][] trimmed = new short[actualLen][2];
                System.arraycopy(result, infoRp + 1, trimmed, 0, trimmed.length);
                return simplifyPath(trimmed, radius);
            }

            for (int d = 0; d < 8; d++) {
                byte[] step = NEIGHBOR_OFFSETS[d];
                int nx = ax + step[0];
                int ny = ay + step[1];
                byte ncost = step[2];
                if (nx < 0 || nx >= gridColumns || ny < 0 || ny >= gridRows) continue;

                short[] line = dist[ny];
                short existing = line[nx];
                // Cells already reached at an equal or lower cost, and blocked cells marked -1,
                // are skipped.
                if (existing != 0 && existing <= fromCost + ncost) continue;

                // A blocked cell is marked -1 the first time it is met, so its bits are not read
                // again.
                if (existing == 0 && ((passability[ny][nx >> 3] >> (nx & 7)) & 1) != 0) {
                    line[nx] = -1;
                    continue;
                }

                line[nx] = (short) (fromCost + ncost);

                // A step that does not move away from the destination on either axis (both
                // products >= 0) goes to the front of the queue and is expanded first; with ax 5
                // and destination x 9, a +1 step gives 4 and is pushed in front.
                boolean closerToDest = (ny - ay) * (destY - ay) >= 0
                        && (nx - ax) * (destX - ax) >= 0;
                if (closerToDest) {
                    rp--;
                    if (rp < 0) rp = pathLen - 1;
                    path[rp] = (short) (nx << 8 | ny);
                } else {
                    path[wp] = (short) (nx << 8 | ny);
                    wp++;
                    if (wp >= pathLen) wp = 0;
                }
            }
        }
        return null;
    }

    public void addLabelCommand(String text, int x, int y, int width,
                                int height, int anchor, boolean outlined,
                                boolean priority) {
        DrawCommand cmd = new DrawCommand(this);
        // Type 0 commands carry text, size, anchor and outline flag.
        cmd.type = 0;
        cmd.content = text;
        cmd.x = x;
        cmd.y = y;
        cmd.width = width;
        cmd.height = height;
        cmd.anchor = anchor;
        cmd.outlined = outlined;
        if (priority)
            topCommands.addElement(cmd);
        else
            bottomCommands.addElement(cmd);
    }

    public void addImageCommand(TileSet image,
                                int frame,
                                int x,
                                int y,
                                int anchor,
                                boolean priority) {
        DrawCommand cmd = new DrawCommand(this);
        cmd.type = 3;
        cmd.content = image;
        cmd.x = x;
        cmd.y = y;
        // Type 3 commands reuse the width field to hold the frame index.
        cmd.width = frame;
        cmd.anchor = anchor;
        if (priority)
            topCommands.addElement(cmd);
        else
            bottomCommands.addElement(cmd);
    }

    /** Returns true if the passability cell at the given pixel position is free. */
    public boolean isWalkable(int x, int y) {
        // The pixel maps to its tile, then to that tile's top-left cell: x 70 with 32-pixel tiles
        // is tile 2, cell 4.
        int gridX = toCellX(x) << 1;
        int bit = gridX & 7;
        int column = gridX >> 3;
        int gridY = toCellY(y) << 1;
        if (column >= 0) {
            byte[][] grid = this.passability;
            // grid[0].length is bytes per row, so the column test is in bytes; anything off the
            // grid counts as not walkable.
            if (column < grid[0].length && gridY >= 0 && gridY < grid.length) {
                return ((grid[gridY][column] >> bit) & 1) == 0;
            }
        }
        return false;
    }

    /** Returns the entity if it can be targeted, null otherwise. */
    public Unit filterTargetable(Unit entity) {
        // Units that cannot be selected are rejected first.
        if (entity == null || !entity.canBeSelected()) return null;

        byte lineType = entity.getType();
        // Types 1 and 3 are rejected when dead and not aggressive; type 5 is judged by its state2
        // value; type 6 is always rejected; other types pass.
        if (lineType != 1 && lineType != 3) {
            if (lineType == 5) {
                int state = ((NpcActor) entity).state2;
                // state2 -2 rejects, -1 accepts, and any other value must name a GameCore whose
                // status is neither 0 nor 2.
                if (state == -2) {
                    entity = null;
                } else if (state != -1) {
                    GameCore core = GameCore.get(state, false);
                    byte status;
                    if (core == null || (status = core.status) == 2 || status == 0) {
                        entity = null;
                    }
                }
            } else if (lineType == 6) {
                entity = null;
            }
        } else if (entity.dead && !entity.aggressive) {
            entity = null;
        }

        return entity;
    }

    public void clearEffects() {
        effects.clear();
    }

    /**
     * Lowest movement cost against the blocked passability cells in the swept
     * area of a rectangle moving towards (targetX, targetY) on the given side.
     */
    public int computeMinCost(int sx, int sy, int sw, int sh,
                              int side, int reserved, int tx, int ty, int s) {
        // side picks the band swept between the current rect and the target: 0 spans y from ty +
        // sh to sy + sh, 1 spans x from tx + sw to sx + sw, 2 spans x from sx to tx, and 3 spans y
        // from sy to ty, each across the rect's other extent.
        int x1, y1, x2, y2;
        switch (side) {
            case 0:
                x1 = sx;
                y1 = ty + sh;
                x2 = sx + sw;
                y2 = sy + sh;
                break;
            case 1:
                x1 = tx + sw;
                y1 = sy;
                x2 = sx + sw;
                y2 = sy + sh;
                break;
            case 2:
                x1 = sx;
                y1 = sy;
                x2 = tx;
                y2 = sy + sh;
                break;
            case 3:
                x1 = sx;
                y1 = sy;
                x2 = sx + sw;
                y2 = ty;
                break;
            default:
                x1 = 0;
                y1 = 0;
                x2 = 0;
                y2 = 0;
                break;
        }

        // The swept pixel band is converted to half-tile cells and clamped into the grid; its far
        // edges are exclusive, so a rect that only touches a cell does not reach it. s is the
        // starting upper bound.
        int minX = x1 / halfTileWidth;
        int minY = y1 / halfTileHeight;
        int maxX = (x2 - 1) / halfTileWidth;
        int maxY = (y2 - 1) / halfTileHeight;
        if (minX < 0) minX = 0;
        if (maxX >= gridColumns) maxX = gridColumns - 1;
        if (maxY >= gridRows) maxY = gridRows - 1;
        if (minY < 0) minY = 0;

        for (int currentY = minY; currentY <= maxY; currentY++)
            for (int currentX = minX; currentX <= maxX; currentX++) {
                if (((passability[currentY][currentX >> 3] >> (currentX & 7)) & 1) == 1) {
                    // Each blocked cell is passed as a half-tile rectangle at its pixel position.
                    int cost = GameUtil.computeMinCost(currentX * halfTileWidth, currentY * halfTileHeight,
                            halfTileWidth, halfTileHeight, tx, ty, sw, sh, side);
                    s = Math.min(cost, s);
                }
            }

        // Without blocked cells in the band, s comes back unchanged.
        return s;
    }

    /** Like {@link #computeMinCost} but against layer collision rects and solid units in the draw list. */
    public int computeObjectCost(int sx, int sy, int sw, int sh,
                                 int side, int reserved, int tx, int ty, int s) {
        int[] rect = new int[4];
        // Reads the draw list from the last update, so only layer frames and type 5 entries in
        // view at that time count.
        for (int i = 0; i < drawCount; i += 4) {
            short idx = drawList[i + 1];
            short type = drawList[i];
            // framesA and framesB collision rects count, as in buildPassability; framesC frames
            // are ignored.
            if (type == 2 || type == 3) {
                short[][] frames;
                if (type == 2) {
                    frames = map.framesA;
                } else {
                    frames = map.framesB;
                }
                short fileId = frames[0][idx];
                int rectCount = tileMetrics[fileId].length >> 1;
                for (int r = 0; r < rectCount; r++) {
                    int[] rects = tileMetrics[fileId];
                    int j = r << 1;
                    rect[0] = (short) (rects[j] >> 16) + frames[1][idx];
                    rect[1] = (short) (rects[j] & 0xffff) + frames[2][idx];
                    rect[2] = rects[j + 1] >> 16;
                    rect[3] = rects[j + 1] & 0xffff;
                    // A collision rect lowers s only when it overlaps the moving rect.
                    s = Math.min(GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3], sx, sy, sw, sh)
                            ? GameUtil.computeMinCost(rect[0], rect[1], rect[2], rect[3], tx, ty, sw, sh, side) : s, s);
                }
            } else if (type == 5) {
                // Type 5 entries, drawn for object types 3 and 5, count only once their actor is
                // loaded.
                NpcActor actor = (NpcActor) GameState.objects.elementAt(idx);
                if (actor.loaded) {
                    rect = actor.state.fillBounds(rect, true);
                    s = Math.min(GameUtil.rectOverlaps(rect[0], rect[1], rect[2], rect[3], sx, sy, sw, sh)
                            ? GameUtil.computeMinCost(rect[0], rect[1], rect[2], rect[3], tx, ty, sw, sh, side) : s, s);
                }
            }
        }
        return s;
    }

    /** Per-frame update: rebuilds the draw lists, marks nearby units and blinks the minimap. */
    public void update(int viewX, int viewY) {
        // The draw list is rebuilt first because updateNearbyUnits reads the fresh near list.
        buildDrawList(viewX, viewY);
        updateNearbyUnits();

        if (showMinimap && !unloaded) {
            int tick = GameCanvas.frameCount;
            int[] timer = animTimer;
            // When the tick reaches the deadline, the next one is set layerParams[1] ticks ahead
            // and the blink frame steps, wrapping at layerParams[2]: with 10 and 3 the frame runs
            // 0, 1, 2, 0 every 10 ticks.
            if (tick >= timer[0]) {
                timer[0] = tick + layerParams[1];
                if (++timer[1] >= layerParams[2])
                    timer[1] = 0;
            }
        }
    }

    void ensureCapacity() {
        // Two slots more than the object count, plus one per sprite, per layer frame and per
        // projectile.
        int objCount = GameState.objects.size() + 2;
        // Example: 3 sprites, 17 layer frames, 20 objects (22 with the extra two) and 4
        // projectiles need (3 + 17 + 22 + 4) * 4 = 184 shorts.
        int layerSize = map.tileIdsA.length + map.framesA[0].length
                + map.framesB[0].length + map.framesC[0].length + objCount + GameState.projectiles.size();
        int newDrawListSlots = layerSize * 4;

        // The arrays only grow, and buildDrawList resets the counts after filling them.
        if (drawList == null || drawList.length < newDrawListSlots) {
            drawCount = newDrawListSlots;
            drawList = new short[newDrawListSlots];
        }

        int newIndexSlots = (map.tileIdsA.length + objCount) * 4;
        if (nearList == null || nearList.length < newIndexSlots) {
            nearCount = newIndexSlots;
            nearList = new short[newIndexSlots];
            targetCount = newIndexSlots;
            targetList = new short[newIndexSlots];
        }
    }

    /** Takes over a changed screen size and reloads the patch for small maps. */
    public void resetViewport() {
        viewWidth = GameCanvas.frameWidth;
        viewHeight = GameCanvas.frameHeight;
        updateBuffer();
        // A map smaller than the new screen loads its patch again; otherwise the old patch is left
        // in place.
        if (map.width < GameCanvas.frameWidth || map.height < GameCanvas.frameHeight)
            loadPatch();
    }

    public void render(CanvasPainter g, int viewX, int viewY) {
        int newFlags = GameCanvas.frameCount;

        // tickChanged gates animation stepping in drawEntities for this render.
        tickChanged = newFlags != lastTick;
        lastTick = newFlags;

        int clipW = map.width;
        int clipX;
        // When the view is wider than the map, the clip spans just the map's width, starting at
        // its screen position -viewX, so nothing is drawn beside the map; otherwise it covers the
        // whole view.
        if (viewWidth > clipW) {
            clipX = -viewX;
        } else {
            clipW = viewWidth;
            clipX = 0;
        }
        int clipH = map.height;
        int clipY;
        if (viewHeight > clipH) {
            clipY = -viewY;
        } else {
            clipH = viewHeight;
            clipY = 0;
        }
        g.pushClip(clipX, clipY, clipW, clipH);

        // Drawing order: patch behind everything, then the buffered map, effects, sorted entities
        // and overlay commands.
        drawPatch(g, viewX, viewY);
        drawBuffered(g, viewX, viewY);
        drawEffects(g, viewX, viewY);
        drawEntities(g, viewX, viewY);
        flushCommands(g);

        if (showMinimap) {
            // layerParams[12] is the minimap's right edge, since the minimap width is subtracted
            // from it.
            drawMarkers(g, layerParams[12] - minimapWidth, layerParams[13]);
        }

        // The clip is left covering the whole screen for the caller.
        g.pushClip(0, 0, GameCanvas.frameWidth, GameCanvas.frameHeight);
    }
}
