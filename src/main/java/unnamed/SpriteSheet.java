/*
 * Loads a palette-indexed sprite sheet from a stream and draws its tiles as images. readHeader
 * picks the format from the three magic bytes. The packed form decodes whole images up front. The
 * unpacked form keeps palettes and per-tile index data, which may be gzipped, and loadEntry builds
 * and caches one image per palette and tile on first use. buildImage applies a pending colour
 * transform held in shared fields and then resets it; loadEntry clears that transform around its
 * own builds and restores it afterwards. write serializes an unpacked sheet in the layout readTile
 * and readIntArray read.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SpriteSheet {
	
	private static final byte KIND_0 = 0;
	private static final byte KIND_1 = 1;
	private static final byte KIND_2 = 2;
	private static final byte KIND_3 = 3;
	private static final byte KIND_4 = 4;
	private static final byte KIND_5 = 5;


	private static final byte[] TAG_PIP = new byte[]{
		80, 73, 80
	};
	private static final byte[] TAG_PIE = new byte[]{
		80, 73, 69
	};
    private static final byte[] TAG_PIM = new byte[]{
        80, 73, 77
    };
	private static final byte[] TAG_PJP = new byte[]{
		80, 74, 80
	};
    private static final byte[] TAG_PJE = new byte[]{
        80, 74, 69
    };
	private static final byte[] TAG_PLTE = new byte[]{
		80, 76, 84, 69
	};
	private static final byte[] TAG_DATA = new byte[]{
		68, 65, 84, 65
	};
	private static final byte[] TAG_DUNZ = new byte[]{
		68, 85, 78, 90
	};



    /**
     * Number of draw calls given an out-of-range index; drawAligned prints only the first 40,
     * counted across all sheets because the field is static.
     */
    static int rongErrors = 0;
    /**
     * Cached in place of a tile whose build threw, so loadEntry does not retry it and returns null
     * for it.
     */
    private static final Object MISSING_TILE = new Object();
    /**
     * Number of failed tile builds; loadEntry prints only the first 40, counted across all sheets.
     */
    static int luoiErrors = 0;
	private byte[][] tileData;//data tu image tile
	/**
	 * For an unpacked sheet each entry packs bits 28-30 from the record's first byte, bits 20-27
	 * from its type byte, bits 10-19 for width and bits 0-9 for height; a packed sheet stores two
	 * ints per entry instead.
	 */
	private int[] tileSizes;//kich thuoc tung tranh
	private int[][] palettes;//bang mau
	/**
	 * Bytes per palette index in tile data, from 1 to 3, set by the second magic byte.
	 */
	private int indexBytes = 1;// mac dinh = 1

	public String label = "";
    public boolean visible = false;
    public boolean ready = false;




    /**
     * One slot per palette and tile, indexed palette * tileCount + tile; null means the slot is
     * not built yet.
     */
    private Object[] cache;
    /**
     * The constructor moves the unpacked palettes and tile data here; loadEntry swaps them into
     * palettes and tileData while it builds.
     */
    private int[][] savedPalettes;
    private byte[][] savedTileData;
    /**
     * True for each tile whose data is still gzipped.
     */
    private boolean encoded[];
    /**
     * Optional int read from each tile record; it is 0 when the record's flag byte is not 1.
     */
    private int[] tileExtras;


    private byte transformMode;//kieu bien doi bang mau
    /**
     * Argument for the pending transform: the brighten or darken amount, the OR mask, or the
     * colour to replace; transformArg2 holds the replacement colour.
     */
    private int transformArg;
    private int transformArg2;


	private boolean packed;
	/**
	 * True when the third magic byte matches TAG_PIE's; write then emits TAG_PIE's first and third
	 * bytes.
	 */
	private boolean useAltHeader;
	/**
	 * Decoded images of a packed sheet; null for an unpacked one.
	 */
	private Image images[];
	
	public SpriteSheet(InputStream rawData) throws IOException {
		DataInputStream dataStream = new DataInputStream(rawData);
		readHeader(dataStream);
		// A packed sheet returns here, leaving cache null and its decoded images in images.
		if(packed) {
			return;	
		}
		else {
			//giu du lieu goc, anh duoc tao khi can
			cache = new Object[palettes.length * tileData.length];
			savedPalettes = palettes;
			savedTileData = tileData;
			tileData = null;
			// palettes becomes an array of nulls of the same length, so images can be built only
			// through loadEntry, which swaps the saved arrays back in.
			palettes = new int[savedPalettes.length][];
		}
	}
	
	/**
	 * Reads a count, skips the 4-byte tag that writePalette puts after it, then reads that many
	 * ints; a negative count makes the allocation throw.
	 */
	private int[] readIntArray(DataInputStream stream) throws IOException {
		int length = stream.readInt();
		int[] result = new int[length];
		stream.skipBytes(4);
		for (int i = 0; i < length; i++) {
			result[i] = stream.readInt();
		}
		return result;
	}
	
	/**
	 * Clamps each channel to 0..255 before packing, so brighten and darken saturate instead of
	 * spilling into the next channel.
	 */
	private static final int packArgb(int a, int r, int g, int b) {
		if (a > 255) a = 255;
		if (a < 0) a = 0;
		if (r > 255) r = 255;
		if (r < 0) r = 0;
		if (g > 255) g = 255;
		if (g < 0) g = 0;
		if (b > 255) b = 255;
		if (b < 0) b = 0;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Reorders a row-major grid of cols by rows values. Mode 0 returns the same array. Modes 1 to
	 * 3 reverse the row order, the order within rows, or both, and keep the shape. Modes 4 to 7
	 * build cols rows of rows values each, transposing and then reversing within rows (5), the row
	 * order (6) or both (7). Any other mode gives all zeros. Example with cols 2, rows 1 and grid
	 * {a, b}: mode 2 gives {b, a}.
	 */
	public static int[] transposeGrid(int[] grid, int cols, int rows, int mode) {
		if (mode == 0) {
			return grid;
		}
		int[][] tmp = new int[(mode < 4 ? rows : cols)][(mode < 4 ? cols : rows)];
		int index = 0;
		for(int j = 0; j < rows; j++) {
			for(int i = 0; i < cols; i++) {
				switch (mode) {
		          case KIND_1:
		            tmp[(rows - 1 - j)][i] = grid[index];break;
		          case KIND_2:
		            tmp[j][(cols - 1 - i)] = grid[index];break;
		          case KIND_3:
		            tmp[(rows - 1 - j)][(cols - 1 - i)] = grid[index];break;
		          case KIND_4:
		            tmp[i][j] = grid[index];break;
		          case KIND_5:
		            tmp[i][(rows - 1 - j)] = grid[index];break;
		          case 6:
		            tmp[(cols - 1 - i)][j] = grid[index];break;
		          case 7:
		            tmp[(cols - 1 - i)][(rows - 1 - j)] = grid[index];break;
				}
				index++;
			}
		}
	    // rows * cols matches either shape, so the rows of tmp are copied end to end into one flat
	    // array.
	    int[] result = new int[rows * cols];
	    int r = 0;
	    for(int j =0;j < tmp.length; j++)
	    {
	    	System.arraycopy(tmp[j], 0, result, r, tmp[j].length);
	    	r += tmp[j].length;
	    }
	    return result;
	}

	
	/**
	 * Writes a tile record in the layout readTile reads: length, tag, two header bytes, width and
	 * height as shorts, the extra flag with its optional int, then the data.
	 */
	private void writeTile(DataOutputStream output, int tile) throws IOException {
		output.writeInt(savedTileData[tile].length + 2 + TAG_DUNZ.length);
		// Tile data loadEntry has not gunzipped yet keeps its gzip tag.
		output.write(encoded[tile] ? TAG_DATA : TAG_DUNZ);
		int extents = tileSizes[tile];
		// writeByte keeps the low 8 bits, so this byte carries bits 28-30 and the next byte
		// carries bits 20-27, the type.
		output.writeByte((extents >> 28));
		output.writeByte((extents >> 20));
		output.writeShort(((extents >> 10) & 1023));
		output.writeShort((extents & 1023));
        // A zero extra is written as flag 0 with no int, and readTile reads that back as 0.
        if (tileExtras[tile] == 0) {
		    output.writeByte(0);
        }
        else {
		    output.writeByte(1);
		    output.writeInt(tileExtras[tile]);
        }
		output.write(savedTileData[tile]);
	}


	
	/**
	 * A palette record is the colour count, TAG_PLTE, then each colour as an int; readIntArray
	 * skips the tag when reading it back.
	 */
	private void writePalette(DataOutputStream output, int[] colors) throws IOException {
		output.writeInt(colors.length);
		output.write(TAG_PLTE);
		for (int j = 0; j < colors.length; j++) {
			output.writeInt(colors[j]);
		}
	}
	
	/**
	 * Subtracts three times amount from red, green and blue and keeps alpha, clamping at 0:
	 * 0xFF102030 darkened by 10 gives 0xFF000212.
	 */
	public static final int darken(int color, int amount) {
		int[] components = splitChannels(color);
		components[1] -= amount * 3;
		components[2] -= amount * 3;
		components[3] -= amount * 3;
		return packArgb(components[0], components[1], components[2], components[3]);
	}
	
	/**
	 * Area of a cache entry: the length of an int array, the summed width times height of an image
	 * array, or otherwise one image's width times height.
	 */
	private int pixelCount(Object obj) {
		if (obj instanceof int[]) {
			return ((int[])obj).length;
		}
		if (obj instanceof Image[]) {
			Image[] images = (Image[])obj;
			int count = 0;
			for (int j = 0; j < images.length; j++) {
				count += images[j].getWidth() * images[j].getHeight();
			}
			return count;
		}
		Image image = (Image)obj;
		return image.getWidth() * image.getHeight();
	}
	
	/**
	 * Returns the image in cache slot id and builds it on first request; with 3 tiles, id 4 is
	 * palette 1, tile 1.
	 */
	private Object loadEntry(int id) {
		Object result = this.cache[id];
		if (result == null) {
			int intId = id % this.tileSizes.length;
			int[][] savedPalette = this.palettes;
			byte[][] savedData = this.tileData;
			byte savedState = this.transformMode;
			try {
				// A compressed tile is gunzipped once and stored back, so later palettes reuse the
				// inflated data.
				if (this.encoded != null && this.encoded[intId]) {
					this.savedTileData[intId] = GameUtil.gunzip(this.savedTileData[intId]);
					this.encoded[intId] = false;
				}
				// The build uses the saved arrays with no transform, so cached images never carry
				// a pending colour change; the finally block restores the caller's fields.
				this.palettes = this.savedPalettes;
				this.tileData = this.savedTileData;
				this.transformMode = KIND_0;
				result = buildImage(id / this.tileSizes.length, intId);
				// With a single palette no other slot needs this tile's data, so it is dropped
				// after the build.
				if (this.savedPalettes.length == 1) {
					this.savedTileData[intId] = null;
				}
			} catch (Exception e) {
                result = MISSING_TILE;
                if (luoiErrors++ < 40) {
                    System.out.println("[X-ANH-LUOI] " + label + " o=" + id + " " + e);
                }
			} finally {
                this.palettes 		= savedPalette;
                this.tileData 		= savedData;
                this.transformMode 	= savedState;
            }
			this.cache[id] = result;
		}
		// Callers see a failed slot as null rather than as MISSING_TILE.
		return result != MISSING_TILE ? result : null;
	}
	
	/**
	 * Sets red, green and blue to a luminance weighted 299, 587 and 114 per thousand, with each
	 * term rounded down on its own, so white becomes 254, 254, 254.
	 */
	private static final int grayscale(int color) {
		int[] components = splitChannels(color);
		int luminance = components[1] * 299 / 1000 + components[2] * 587 / 1000 + components[3] * 114 / 1000;
		components[3] = luminance;
		components[2] = luminance;
		components[1] = luminance;
		return packArgb(components[0], luminance, luminance, luminance);
	}
	
	/**
	 * Adds three times amount to red, green and blue and keeps alpha, clamping at 255: 0xFF102030
	 * brightened by 10 gives 0xFF2E3E4E.
	 */
	public static final int brighten(int color, int amount) {
		int[] components = splitChannels(color);
		components[1] += amount * 3;
		components[2] += amount * 3;
		components[3] += amount * 3;
		return packArgb(components[0], components[1], components[2], components[3]);
	}
	
	private void readHeader(DataInputStream stream) throws IOException {
		byte[] magic = new byte[3];
		stream.readFully(magic);
		// The third magic byte picks the format: a match with TAG_PIM's means packed; otherwise
		// palettes and tiles follow.
		if (magic[2] == TAG_PIM[2]) {
			packed = true;
			// The packed form begins with a gzipped block of up to 65535 bytes. It holds a count
			// byte, then a width, height, type and extra for each entry.
			int packedSize = stream.readUnsignedShort();
			byte[] packedData = new byte[packedSize];
			stream.readFully(packedData);
			DataInputStream packedStream = new DataInputStream(new ByteArrayInputStream(GameUtil.gunzip(packedData)));
			int extentsCount = packedStream.readUnsignedByte();
			tileSizes = new int[extentsCount * 2];

			for (int j = 0; j < extentsCount; j++) {
				int width = packedStream.readUnsignedShort();
				int height =  packedStream.readUnsignedShort();
				int type = packedStream.readUnsignedByte();
                int extra = packedStream.readUnsignedByte();
				// Two ints per entry: width in the high 16 bits and height in the low 16, then
				// type and extra in the same way.
				tileSizes[j << 1] = (width << 16) | height;
                tileSizes[(j << 1) + 1] = (type << 16) | extra;
			}
			packedStream.close();
			// A shared block of dataLength bytes follows, and it is spliced into every image.
			int imageCount = stream.readByte() & 255;
			int dataLength = stream.readShort() & 65535;
			byte[] dataBuffer = new byte[dataLength];
			stream.readFully(dataBuffer);
			this.images = new Image[imageCount];
			for (int k = 0; k < imageCount; k++) {
				int length = stream.readShort() & 65535;
				// Each image is its first 33 bytes, then the shared block, then its remaining
				// length - 33 bytes, so the buffer holds dataLength + length bytes.
				byte[] imageBuffer = new byte[dataLength + length];
				stream.readFully(imageBuffer, 0, 33);
				System.arraycopy(dataBuffer, 0, imageBuffer, 33, dataLength);
				stream.readFully(imageBuffer, 33 + dataLength, length - 33);
				this.images[k] = Image.decode(imageBuffer, 0, imageBuffer.length);
			}
		}
		else {
			packed = false;
			if (magic[2] == TAG_PIE[2]) {
				useAltHeader = true;
			}
			else {
				useAltHeader = false;
			}
			// The second magic byte sets bytes per index: a match with TAG_PJP's gives 2, 'K'
			// gives 3, and anything else gives 1.
			if (magic[1] == TAG_PJP[1]) {
				indexBytes = 2;
			}
			else {
				indexBytes = 1;
			}
			if(magic[1] == 'K'){
				indexBytes = 3;
			}
			// Palette and tile counts are single unsigned bytes, so each is at most 255.
			int paletteCount = stream.readByte() & 255;
			palettes = new int[paletteCount][];
			for (int j = 0; j < paletteCount; j++) {
				palettes[j] = readIntArray(stream);
			}
			int tileCount = stream.readByte() & 255;
			tileSizes = new int[tileCount];
			tileData = new byte[tileCount][];
			encoded = new boolean[tileCount];
			tileExtras = new int[tileCount];
			for (int i = 0; i < tileCount; i++) {
				readTile(stream, i);
			}
		}
	}
	
	/**
	 * Builds an ARGB image for one palette and tile by looking up each pixel's index in the
	 * palette; when a transform is pending it uses a transformed copy of the palette.
	 */
	private Object buildImage(int level, int tile) {
		GameCanvas.imageBuildCount++;
		int extents = tileSizes[tile];
		int width = (extents >> 10) & 1023;
		int height = extents & 1023;
		int[] pixels = new int[width * height];
		int[] palette = palettes[level];
		byte[] data = tileData[tile];
		if (transformMode != KIND_0) {
			palette = applyTransform(palette);
		}
		int j = 0;
		for (int y = 0; y < height; y++) {
			for (int x =0; x< width; x++) {
				// An index is big-endian over indexBytes bytes: with 2 bytes, 0x01 0x02 selects
				// palette entry 258.
				if (indexBytes == KIND_1) {
					pixels[j] = palette[data[j] & 255];
				}
				else if(indexBytes == KIND_3) {
					int i = j * 3;
					pixels[j] = palette[((data[i] & 255) << 16)|((data[i+1] & 255) << 8)|(data[i+2] & 255)];
				}
				else {
					int i = j * 2;
					pixels[j] = palette[((data[i] & 255) << 8)|(data[i+1] & 255)];
				}
				j++;
			}
		}
		return Image.createRGBImage(pixels, width, height, true);
	}
	
	/**
	 * Returns alpha, red, green and blue in slots 0 to 3.
	 */
	private static final int[] splitChannels(int color) {
		int[] components = new int[4];
		components[0] = (color >> 24) & 255;
		components[1] = (color >> 16) & 255;
		components[2] = (color >> 8) & 255;
		components[3] = color & 255;
		return components;
	}

	/**
	 * Returns a transformed copy and leaves the input palette unchanged, then clears transformMode
	 * so the transform applies to one build only. Mode 3 ORs transformArg into every colour; mode
	 * 4 replaces only exact matches of transformArg.
	 */
	private int[] applyTransform(int[] palette) {
		int size = palette.length;
		int[] result = new int[size];
		for (int i = 0; i < size; i++) {
			switch (transformMode) {
			case KIND_1:
				result[i] = brighten(palette[i], transformArg);
				break;
			case KIND_2:
				result[i] = darken(palette[i], transformArg);
				break;
			case KIND_3:
				result[i] = palette[i] | transformArg;
				break;
			case KIND_4:
				if (palette[i] == transformArg) {
					result[i] = transformArg2;
				}
				else {
					result[i] = palette[i];
				}
				break;
			case KIND_5:
				result[i] = grayscale(palette[i]);
				break;
			}
		}
		transformMode = KIND_0;
		return result;
	}
	
	private void readTile(DataInputStream stream, int tile) throws IOException {
		// The stored length counts the payload plus 6, the tag and the first two bytes; the width,
		// height and extra fields that follow are not counted.
		int length = stream.readInt() - 2 - TAG_DATA.length;
		byte[] nameBuffer = new byte[TAG_DATA.length];
		stream.readFully(nameBuffer);
		byte firstByte = stream.readByte();
		byte type = stream.readByte();
		short width = stream.readShort();
		short height = stream.readShort();
		// A flag byte of 1 means an int follows; any other value means there is no extra.
		int extraLength = stream.readByte();
		if(extraLength == 1) {
			extraLength = stream.readInt();
		}
		else {
			extraLength = 0;
		}
		byte[] data = new byte[length];
		stream.readFully(data);
		// A tag whose second byte is 'A' marks gzipped data, which loadEntry inflates on first
		// use.
		if(nameBuffer[1] == 'A') encoded[tile] = true;
		tileData[tile] = data;
		// Width and height keep 10 bits each, so sizes above 1023 wrap.
		tileSizes[tile] = ((firstByte & 7) << 28) | ((type & 255) << 20) | ((width & 1023) << 10) | (height & 1023);
		tileExtras[tile] = extraLength;
	}
	
	/**
	 * Replacing a palette does not touch images already cached for it.
	 */
	public void setPalette(int index, int[] colors) {
		// An unpacked sheet builds its images from the saved palettes.
		(savedPalettes != null ? savedPalettes : palettes)[index] = colors;
	}
	
	/**
	 * Counts are written as single bytes, so more than 255 palettes or tiles wrap. Writes the
	 * saved palettes and tile data an unpacked sheet keeps; the tag's second byte gives the bytes
	 * per pixel index as readHeader reads it ('I' 1, 'J' 2, 'K' 3).
	 */
	public void write(DataOutputStream output) throws IOException {
		if (useAltHeader) {
			output.write(new byte[]{TAG_PIE[0], (byte) ('H' + indexBytes), TAG_PIE[2]});
		}
		else {
			output.write(new byte[]{TAG_PIP[0], (byte) ('H' + indexBytes), TAG_PIP[2]});
		}
		// For an unpacked sheet, palettes and savedPalettes have the same length, so this count
		// matches the records written.
		output.writeByte(palettes.length);
		for (int i = 0; i < palettes.length; i++) {
			writePalette(output, savedPalettes[i]);
		}
		output.writeByte(tileSizes.length);
		for (int j = 0; j < tileSizes.length; j++) {
			writeTile(output, j);
		}
	}
	
	/**
	 * The transform fields are shared, so setting one transform replaces any other that has not
	 * been applied yet.
	 */
	public void setColorKey(int sourceColor, int targetColor) {
		transformMode = KIND_4;
		transformArg = sourceColor;
		transformArg2 = targetColor;
	}
	
	public void setDarken(int amount) {
		transformMode = KIND_2;
		transformArg = amount;
	}
	
	/**
	 * 20 sets none of the bits drawAligned tests, so x and y stay the top-left corner.
	 */
	public void draw(CanvasPainter graphics, int index, int x, int y, int rotation) {
		drawAligned(graphics, index, x, y, rotation, 20);
	}
	
	/**
	 * Alignment bits shift the anchor: 1 centres and 8 right-aligns horizontally, 2 centres and 32
	 * bottom-aligns vertically. Rotations of 4 and above swap width and height for this offset, so
	 * a 40 by 10 tile with alignment 3 and rotation 5 moves x by 5 and y by 20.
	 */
	public void drawAligned(CanvasPainter graphics, int index, int x, int y, int rotation, int alignment) {
		// index is a cache slot, ranging up to palette count times tile count, and its tile is
		// index modulo the tile count.
		if (index >= 0 && index < cache.length) {
			Object result = loadEntry(index);
			if (result == null) {
				return;
			}
			int extents = tileSizes[index % tileSizes.length];
			int width = (extents >> 10) & 1023;
			int height =  extents & 1023;
			if (rotation < 4) {
				if ((alignment & 1) > 0) {
					x -= width / 2;
				}
				else if ((alignment & 8) > 0) {
					x -= width;
				}
				if ((alignment & 2) > 0) {
					y -= height / 2;
				}
				else if ((alignment & 32) > 0) {
					y -= height;
				}
			}
			else {
				if ((alignment & 1) > 0) {
					x -= height / 2;
				}
				else if ((alignment & 8) > 0) {
					x -= height;
				}
				if ((alignment & 2) > 0) {
					y -= width / 2;
				}
				else if ((alignment & 32) > 0) {
					y -= width;
				}
			}
			// Rotation 0 draws the whole image; any other value draws its full width-by-height
			// region with that rotation.
			if (rotation == 0) {
				graphics.drawImage((Image)result, x, y, 20);
			}
			else {
				graphics.drawRegion((Image)result, 0, 0, width, height, rotation, x, y, 20);
			}
		}
		else {
            // An out-of-range index draws nothing; only the first 40 are printed.
            if (rongErrors++ < 40) {
                System.out.println("[X-ANH-RONG] " + label + " o=" + index + " co=" + cache.length);
            }
		}
	}
	
	public int getTileCount() {
		return tileSizes.length;
	}
	/**
	 * Matches the cache size of an unpacked sheet, one frame per palette and tile.
	 */
	public int getFrameCount() {
		return tileSizes.length * palettes.length;
	}
	
	/**
	 * Builds the image on demand; returns null when the build failed.
	 */
	public Image getImage(int index) {
		Object result = loadEntry(index);
		if (result instanceof Image) {
			return (Image)result;
		}
		return null;
	}
	
	public int getTileHeight(int index) {
		return tileSizes[index % tileSizes.length] & 1023;
	}
	
	/**
	 * Returns the live array, so writes by a caller change this sheet.
	 */
	public int[] getTileSizes() {
		return tileSizes;
	}
	
	public Image[] getImages() {
		return images;
	}
	
	public int getPaletteCount() {
		return palettes.length;
	}
	
	/**
	 * index may be a frame number, since it is reduced modulo the tile count.
	 */
	public int getTileWidth(int index) {
		return (tileSizes[index % tileSizes.length] >> 10) & 1023;
	}
	
	public void setGrayscale() {
		transformMode = KIND_5;
	}
	
	public boolean isPacked() {
		return packed;
	}
	
	public void setBrighten(int amount) {
		transformMode = KIND_1;
		transformArg = amount;
	}
	
	public void setOverlay(int color) {
		transformMode = KIND_3;
		transformArg = color;
	}
}
