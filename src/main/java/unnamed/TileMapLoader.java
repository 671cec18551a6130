/*
 * Reads one map layer from a binary stream and turns its tile grid into packed per-cell tile
 * codes. read fills a header, a table of per-entry records, a byte grid sized from the owner's
 * tile or cell size, and three sorted sections of short triples; it must run before buildLayers,
 * which uses tileMap, animIndex and animSeed. buildLayers goes through the tilesets, marks where
 * each one's value appears with expandMask and createKernel, asks the tileset to choose a tile for
 * the resulting 4-bit code, and stores up to three choices per cell with packTile and mergeBits.
 */
package unnamed;

import java.io.DataInputStream;

public class TileMapLoader {

    public MapConfig owner;

    public short[] tileIdsA;

    public short[] tileIdsB;

    public short[] tileIdsC;

    public int[] offsets;

    public String[] tilesetNames;

    public short[] flagsA;

    public short[] flagsB;

    public short[][] framesB;

    public short[][] framesA;

    public short[][] framesC;

    public int width;

    public int height;

    public String name;

    public int version;

    public byte[][] tileMap;

    public int layerType;

    public int animIndex;

    public int animSeed;

    public TileMapLoader(MapConfig map) {
        this.owner = map;
    }

    /**
     * Reads a signed short count of triples, sorts them by the third value and then the second
     * with a quadratic swap sort, and returns them column-wise in four rows, the fourth all zero.
     * Example: (5,2,1),(7,1,1) sort to (7,1,1),(5,2,1), giving rows {7,5}, {1,2}, {1,1}, {0,0}.
     */
    private short[][] readSortedTriples(DataInputStream input) throws Exception {
        short count = input.readShort();
        short[][] triples = new short[count][3];

        for (int i = 0; i < count; i++) {
            triples[i][0] = input.readShort();
            triples[i][1] = input.readShort();
            triples[i][2] = input.readShort();
        }

        for (int i = 0; i < count - 1; i++) {
            for (int j = i + 1; j < count; j++) {
                if (triples[i][2] > triples[j][2]
                        || (triples[i][2] == triples[j][2]
                        && triples[i][1] > triples[j][1])) {
                    short[] temp = triples[i];
                    triples[i] = triples[j];
                    triples[j] = temp;
                }
            }
        }

        short[][] result = new short[4][count];
        for (int i = 0; i < count; i++) {
            result[0][i] = triples[i][0];
            result[1][i] = triples[i][1];
            result[2][i] = triples[i][2];
            result[3][i] = 0;
        }

        return result;
    }


    /**
     * Returns a grid one cell larger on each side, in which every source cell equal to tileIndex
     * ORs the 3x3 kernel around its own position, so source cell (i, j) maps to (i + 1, j + 1). An
     * isolated match yields 15 at its cell, 3 above, 12 below, 5 left, 10 right, and 1, 2, 4, 8 at
     * the top-left, top-right, bottom-left and bottom-right diagonals; neighbouring matches OR
     * together and never exceed 15. The source must have at least one row, and every row is taken
     * to be as long as the first.
     */
    public static byte[][] expandMask(byte[][] source, int tileIndex) {
        int rows = source.length;
        int cols = source[0].length;
        byte[][] result = new byte[rows + 2][cols + 2];
        byte[][] kernel = createKernel(3, 3);

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                if (source[i][j] == tileIndex) {
                    result[i][j] |= kernel[0][0];
                    result[i][j + 1] |= kernel[0][1];
                    result[i][j + 2] |= kernel[0][2];

                    result[i + 1][j] |= kernel[1][0];
                    result[i + 1][j + 1] |= kernel[1][1];
                    result[i + 1][j + 2] |= kernel[1][2];

                    result[i + 2][j] |= kernel[2][0];
                    result[i + 2][j + 1] |= kernel[2][1];
                    result[i + 2][j + 2] |= kernel[2][2];
                }
            }
        }

        return result;
    }

    /**
     * The three values are ORed without masking, so they stay apart only while id + 1 is below 32
     * and flags below 4. Example: tlId 1, id 2, flags 1 gives 128 | 32 | 3 = 163.
     */
    private int packTile(int tlId, int id, int flags) {
        return (flags << 5) | ((id + 1) | (tlId << 7));
    }

    /**
     * Builds a kernel whose corners are 1, 2, 4, 8 (top-left, top-right, bottom-left,
     * bottom-right), whose edges are the OR of their two corners (3 top, 12 bottom, 5 left, 10
     * right) and whose inside is 15.
     */
    public static byte[][] createKernel(int width, int height) {
        byte[][] result = new byte[height][width];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (y == 0) {
                    if (x == 0) {
                        result[y][x] = 1;
                    } else if (x == width - 1) {
                        result[y][x] = 2;
                    } else {
                        result[y][x] = 3;
                    }
                } else if (y == height - 1) {
                    if (x == 0) {
                        result[y][x] = 4;
                    } else if (x == width - 1) {
                        result[y][x] = 8;
                    } else {
                        result[y][x] = 12;
                    }
                } else {
                    if (x == 0) {
                        result[y][x] = 5;
                    } else if (x == width - 1) {
                        result[y][x] = 10;
                    } else {
                        result[y][x] = 15;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Treats the cell as three slots, bits 22 to 31, 11 to 21 and 0 to 10, and puts overlay into
     * the first empty one; when all three are used, the low slot is replaced. Example: a source
     * with only the top slot set and overlay 163 returns the top slot plus 163 << 11.
     */
    private int mergeBits(int source, int overlay) {
        int high = (source >> 22) & 0x3FF;
        if (high == 0) {
            return overlay << 22;
        }
        int middle = (source >> 11) & 0x7FF;
        if (middle == 0) {
            return (high << 22) | (overlay << 11);
        }
        return (high << 22) | (middle << 11) | overlay;
    }

    public int[][] buildLayers(BinaryResource[] primaryTileset) {
        int rows = tileMap.length;
        int cols = tileMap[0].length;
        int[][] result = new int[rows][cols];
        LinearRandom rand;
        BinaryResource tileset;

        // With an anim index set, every cell first gets that tileset's choice for the full code 15
        // in the top slot.
        if (animIndex != -1) {
            rand = new LinearRandom(animSeed);

            tileset = primaryTileset[animIndex];
            tileset.groupByKind();
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    int[] picks = tileset.choose(rand, 15);
                    if (picks[0] != -1) {
                        result[i][j] = packTile(animIndex, picks[0], picks[1])
                                << 22;
                    }
                }
            }
        }

        // Each other tileset restarts the generator from the same seed, so its choices depend only
        // on the seed and its own mask.
        for (int i = 0; i < primaryTileset.length; i++) {
            if (i != animIndex) {
                rand = new LinearRandom(animSeed);

                byte[][] mask = expandMask(tileMap, i);

                tileset = primaryTileset[i];
                tileset.groupByKind();
                for (int j = 0; j < rows; j++) {
                    for (int x = 0; x < cols; x++) {
                        int[] picks = tileset.choose(rand, mask[j + 1][x + 1]);
                        if (picks[0] != -1) {
                            // A full code of 15 means the tileset covers the cell completely, so
                            // it replaces everything stored before; partial codes are merged into
                            // the next free slot.
                            if (mask[j + 1][x + 1] == 15) {
                                result[j][x] = packTile(i, picks[0], picks[1])
                                        << 22;
                            } else {
                                result[j][x] = mergeBits(result[j][x],
                                        packTile(i, picks[0], picks[1]));
                            }
                        }
                    }
                }

                // The grouping made by groupByKind is dropped after each tileset is used.
                tileset.groups = null;
            }
        }

        return result;
    }

    public void read(DataInputStream input) throws Exception {
        version = input.readByte();
        name = GameUtil.readModifiedUTF(input);
        width = input.readShort();
        height = input.readShort();

        // Masked so the count is read unsigned, from 0 to 255.
        int count = input.readByte() & 255; // unsigned byte
        tileIdsA = new short[count];
        tileIdsB = new short[count];
        tileIdsC = new short[count];
        offsets = new int[count];
        tilesetNames = new String[count];
        flagsA = new short[count];
        flagsB = new short[count];

        for (int i = 0; i < count; i++) {
            tileIdsA[i] = input.readShort();
            tileIdsB[i] = input.readShort();
            tileIdsC[i] = input.readShort();
            offsets[i] = input.readInt();
            tilesetNames[i] = GameUtil.readModifiedUTF(input);
            flagsA[i] = input.readShort();
            flagsB[i] = input.readShort();
        }

        // Marker 4 must follow the records; any other value, like an unknown brush type, aborts
        // with IllegalArgumentException.
        byte marker = input.readByte();
        if (marker != 4) {
            throw new IllegalArgumentException();
        }

        byte brushType = input.readByte();
        if (brushType == 0) {
            layerType = 0;
            // The grid size is the layer size divided by the owner's tile size, with the remainder
            // dropped: 320 by 240 with 16-pixel tiles gives 15 rows of 20 bytes.
            int tilesetWidth = width / owner.tileWidth;
            int tilesetHeight = height / owner.tileHeight;
            tileMap = new byte[tilesetHeight][tilesetWidth];
            for (int y = 0; y < tilesetHeight; y++) {
                input.readFully(tileMap[y]);
            }
        } else if (brushType == 1) {
            layerType = 1;
            // This mode also carries the generator seed and the anim index used by buildLayers;
            // animIndex is read as a signed byte.
            animSeed = input.readInt();
            animIndex = input.readByte();
            int tilesetWidth = width / owner.cellWidth;
            int tilesetHeight = height / owner.cellHeight;
            tileMap = new byte[tilesetHeight][tilesetWidth];
            for (int y = 0; y < tilesetHeight; y++) {
                input.readFully(tileMap[y]);
            }
        } else {
            throw new IllegalArgumentException();
        }

        // Three sections follow, each opened by marker 2 and one skipped byte.
        for (int i = 0; i < 3; i++) {
            byte sectionMarker = input.readByte();
            input.skipBytes(1);
            if (sectionMarker != 2) {
                throw new IllegalArgumentException();
            }

            short[][] result = readSortedTriples(input);
            if (i == 0) {
                framesA = result;
            } else if (i == 1) {
                framesB = result;
            } else {
                framesC = result;
            }
        }
    }

}
