/*
 * Loads a set of palette-indexed frames from a stream, expands every frame under every palette
 * into ARGB pixels, and draws them as run-based PixelImages. The constructor reads the palettes
 * and frame headers through readHeader, then decodeFrame fills one array for each palette and
 * frame pair at frame + palette * frameCount. getFrame turns an entry into a PixelImage in one of
 * eight orientations through transform and caches it, and drawFrameAligned shifts it by anchor
 * bits. write serialises palettes and frames back in the layout readHeader reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class RgbImageSet {
   private static final byte[] headerTag = new byte[]{80, 73, 80};
   private static final byte[] paletteTag = new byte[]{80, 76, 84, 69};
   private static final byte[] dataTag = new byte[]{68, 65, 84, 65};
   private static final byte[] compressedTag = new byte[]{68, 85, 78, 90};
   /**
    * One ARGB table per palette, indexed by the frame's bytes.
    */
   private int[][] palettes;
   /**
    * Per frame, bits 28-30 hold the flags, 20-27 the depth, 10-19 the width and 0-9 the height, so
    * each side is at most 1023. A 40x30 frame has (40 << 10) | 30 = 40990 in its low 20 bits.
    */
   private int[] packedDims;
   private byte[][] frameData;
   private int[] extraValues;
   /**
    * Decoded pixels for every palette and frame pair, so its length is the palette count times the
    * frame count.
    */
   private Object[] frames;
   /**
    * PixelImages keyed by index << 16 | orientation, filled lazily by getFrame.
    */
   private Hashtable frameCache;

   private static final int darken(int color, int amount) {
      int[] channels = splitChannels(color);
      // Each colour channel drops by three times amount; packArgb clamps at 0, so amount 10 lowers
      // each channel by 30.
      channels[1] -= amount * 3;
      channels[2] -= amount * 3;
      channels[3] -= amount * 3;
      return packArgb(channels[0], channels[1], channels[2], channels[3]);
   }

   private PixelImage getFrame(int index, int orientation) {
      int key = index << 16 | orientation;
      PixelImage image = (PixelImage)this.frameCache.get(new Integer(key));
      if (image != null) {
         return image;
      } else {
         int[] pixels = (int[])this.frames[index];
         if (orientation >= 4) {
            // index can exceed the frame count, because frames repeat once per palette; the modulo
            // picks the frame's size, so in a set of 5 frames index 7 uses frame 2.
            int dims = this.packedDims[index % this.packedDims.length];
            int width = dims >> 10 & 1023;
            int height = dims & 1023;
            pixels = transform(pixels, width, height, orientation);
            // Orientations 4 and up swap the axes, so the stored height becomes the image's width.
            image = new PixelImage(pixels, height, width);
         } else {
            int dims = this.packedDims[index % this.packedDims.length];
            image = new PixelImage(transform(pixels, dims >> 10 & 1023, dims & 1023, orientation), dims >> 10 & 1023, dims & 1023);
         }

         // Entries are only ever added here, so a cached image stays for the life of the set.
         this.frameCache.put(new Integer(key), image);
         return image;
      }
   }

   private static final int toGray(int color) {
      int[] channels = splitChannels(color);
      // Weighted sum with weights 299, 587 and 114 per thousand; pure red 255 gives 76 in all
      // three channels, while alpha is kept.
      channels[1] = channels[1] * 299 / 1000 + channels[2] * 587 / 1000 + channels[3] * 114 / 1000;
      channels[2] = channels[1];
      channels[3] = channels[1];
      return packArgb(channels[0], channels[1], channels[2], channels[3]);
   }

   private static final int brighten(int color, int amount) {
      int[] channels = splitChannels(color);
      // Raises each colour channel by three times amount, clamped at 255 by packArgb.
      channels[1] += amount * 3;
      channels[2] += amount * 3;
      channels[3] += amount * 3;
      return packArgb(channels[0], channels[1], channels[2], channels[3]);
   }

   private void readHeader(DataInputStream stream) throws IOException {
      // Skips the three-byte tag that write emits first.
      stream.skipBytes(3);
      // Counts are read as single unsigned bytes, so there are at most 255 palettes and 255
      // frames.
      int paletteCount = stream.readByte() & 255;
      this.palettes = new int[paletteCount][];

      for(int i = 0; i < paletteCount; ++i) {
         this.palettes[i] = this.readPalette(stream);
      }

      int frameCount = stream.readByte() & 255;
      this.packedDims = new int[frameCount];
      this.frameData = new byte[frameCount][];
      this.extraValues = new int[frameCount];

      for(int i = 0; i < frameCount; ++i) {
         this.readFrame(stream, i);
      }

   }

   /**
    * Maps each index byte through the palette. frameData must hold at least width * height bytes,
    * and every index must fall within the palette.
    */
   private Object decodeFrame(int paletteIndex, int frameIndex) {
      int dims = this.packedDims[frameIndex];
      int width = dims >> 10 & 1023;
      int height = dims & 1023;
      int[] pixels = new int[width * height];
      int[] palette = this.palettes[paletteIndex];
      byte[] indices = this.frameData[frameIndex];
      int offset = 0;

      for(int y = 0; y < height; ++y) {
         // offset advances in the inner loop header and x in the body, so offset walks the
         // row-major array exactly once.
         for(int x = 0; x < width; ++offset) {
            pixels[offset] = palette[indices[offset] & 255];
            ++x;
         }
      }

      return pixels;
   }

   private static final int[] splitChannels(int color) {
      return new int[]{color >> 24 & 255, color >> 16 & 255, color >> 8 & 255, color & 255};
   }

   private void readFrame(DataInputStream stream, int index) throws IOException {
      // writeFrame stores the data length plus 6, so subtracting 6 here recovers the length of the
      // block read below.
      int length = stream.readInt() - 6;
      byte[] tag = new byte[4];
      stream.readFully(tag);
      byte flags = stream.readByte();
      byte depth = stream.readByte();
      short width = stream.readShort();
      short height = stream.readShort();
      // A flag byte of 1 means a four-byte value follows; otherwise extra is 0, matching
      // writeFrame, which writes only the flag when the value is zero.
      int extra = stream.readByte() == 1 ? stream.readInt() : 0;
      byte[] data = readBlock(stream, length);
      // A tag with 'A' as its second byte marks gzip-compressed data.
      byte[] decoded = tag[1] == 65 ? GameUtil.gunzip(data) : data;
      this.frameData[index] = decoded;
      // Only the low three bits of flags and the low ten bits of width and height survive packing.
      this.packedDims[index] = (flags & 7) << 28 | (depth & 255) << 20 | (width & 1023) << 10 | height & 1023;
      this.extraValues[index] = extra;
   }

   private int[] readPalette(DataInputStream stream) throws IOException {
      int count = stream.readInt();
      // Capping at MAX_VALUE / 4 keeps count * 4 from overflowing into a negative block length.
      if (count < 0 || count > Integer.MAX_VALUE / 4) {
         throw new IOException("invalid palette size: " + count);
      }

      // Skips the four-byte tag that writePalette writes after the count.
      stream.skipBytes(4);
      byte[] raw = readBlock(stream, count * 4);
      int[] palette = new int[count];

      for(int i = 0; i < count; ++i) {
         int base = i * 4;
         // Each entry is four bytes, most significant first, forming one ARGB int, the same order
         // writeInt uses.
         palette[i] = (raw[base] & 255) << 24 | (raw[base + 1] & 255) << 16 | (raw[base + 2] & 255) << 8 | raw[base + 3] & 255;
      }

      return palette;
   }

   // Reads exactly length bytes, growing the buffer only as data actually arrives.
   private static byte[] readBlock(DataInputStream stream, int length) throws IOException {
      if (length < 0) {
         throw new IOException("invalid block length: " + length);
      }

      // Starts at no more than 65536 bytes and doubles only once that much has arrived. A declared
      // length of 10,000,000 on a short stream fails with EOFException long before the full amount
      // is allocated.
      byte[] block = new byte[Math.min(length, 65536)];
      int filled = 0;

      while(filled < length) {
         if (filled == block.length) {
            // Doubling in long arithmetic avoids int overflow before Math.min caps the size at
            // length.
            byte[] grown = new byte[(int)Math.min(length, block.length * 2L)];
            System.arraycopy(block, 0, grown, 0, filled);
            block = grown;
         }

         stream.readFully(block, filled, block.length - filled);
         // readFully either fills the rest of the buffer or throws, so filled can jump straight to
         // the buffer size.
         filled = block.length;
      }

      return block;
   }

   /**
    * Clamps each channel to 0-255 before shifting, so an overflowing channel cannot spill into its
    * neighbour.
    */
   private static final int packArgb(int alpha, int red, int green, int blue) {
      if (alpha > 255) {
         alpha = 255;
      }

      if (alpha < 0) {
         alpha = 0;
      }

      if (red > 255) {
         red = 255;
      }

      if (green > 255) {
         green = 255;
      }

      if (blue > 255) {
         blue = 255;
      }

      if (red < 0) {
         red = 0;
      }

      if (green < 0) {
         green = 0;
      }

      if (blue < 0) {
         blue = 0;
      }

      return alpha << 24 | red << 16 | green << 8 | blue;
   }

   // Orientations 1-3 mirror the pixels; 4-7 also swap width and height.
   public static int[] transform(int[] source, int width, int height, int orientation) {
      if (orientation == 0) {
         // Orientation 0 returns the same array, not a copy.
         return source;
      } else {
         int[][] grid;
         // The grid has height rows for mirrors and width rows when the axes swap, so flattening
         // it gives row-major pixels in the new shape.
         if (orientation < 4) {
            grid = new int[height][width];
         } else {
            grid = new int[width][height];
         }

         int offset = 0;

         for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
               switch(orientation) {
               case 1:
                  grid[height - 1 - y][x] = source[offset];
                  break;
               case 2:
                  grid[y][width - 1 - x] = source[offset];
                  break;
               case 3:
                  grid[height - 1 - y][width - 1 - x] = source[offset];
                  break;
               case 4:
                  // Case 4 transposes: pixel (x, y) lands at row x, column y. Case 5 turns a
                  // quarter turn clockwise, case 6 counter-clockwise, and case 7 transposes across
                  // the other diagonal.
                  grid[x][y] = source[offset];
                  break;
               case 5:
                  grid[x][height - 1 - y] = source[offset];
                  break;
               case 6:
                  grid[width - 1 - x][y] = source[offset];
                  break;
               case 7:
                  grid[width - 1 - x][height - 1 - y] = source[offset];
               }

               ++offset;
            }
         }

         int[] result = new int[width * height];
         offset = 0;

         for(int row = 0; row < grid.length; ++row) {
            System.arraycopy(grid[row], 0, result, offset, grid[row].length);
            offset += grid[row].length;
         }

         return result;
      }
   }

   private void writeFrame(DataOutputStream stream, int index) throws IOException {
      // Writes the data length plus the 6 that readFrame subtracts, then the fields in readFrame's
      // order; writeByte keeps only the low 8 bits of each shifted value.
      stream.writeInt(this.frameData[index].length + 6);
      stream.write(compressedTag);
      int dims = this.packedDims[index];
      stream.writeByte(dims >> 28);
      stream.writeByte(dims >> 20);
      stream.writeShort(dims >> 10 & 1023);
      stream.writeShort(dims & 1023);
      if (this.extraValues[index] == 0) {
         stream.writeByte(0);
      } else {
         stream.writeByte(1);
         stream.writeInt(this.extraValues[index]);
      }

      stream.write(this.frameData[index]);
   }

   private void writePalette(DataOutputStream stream, int[] palette) throws IOException {
      stream.writeInt(palette.length);
      stream.write(paletteTag);

      for(int i = 0; i < palette.length; ++i) {
         stream.writeInt(palette[i]);
      }

   }

   /**
    * Anchor 20 sets none of the bits that drawFrameAligned tests, so the frame's top-left corner
    * lands at (x, y).
    */
   public void drawFrame(GraphicsContext graphics, int index, int x, int y, int orientation) {
      this.drawFrameAligned(graphics, index, x, y, orientation, 20);
   }

   // Anchor bits: 1 centres and 8 right-aligns horizontally, 2 centres and 32 bottom-aligns vertically.
   public void drawFrameAligned(GraphicsContext graphics, int index, int x, int y, int orientation, int anchor) {
      try {
         PixelImage image = this.getFrame(index, orientation);
         int dims = this.packedDims[index % this.packedDims.length];
         int width = dims >> 10 & 1023;
         int height = dims & 1023;
         if (orientation < 4) {
            // For a frame 40 wide, anchor 1 moves x left by 20 and anchor 8 moves it left by 40.
            if ((anchor & 1) > 0) {
               width /= 2;
               x -= width;
            } else if ((anchor & 8) > 0) {
               x -= width;
            }

            if ((anchor & 2) > 0) {
               height /= 2;
               y -= height;
            } else if ((anchor & 32) > 0) {
               y -= height;
            }
         } else {
            // Rotated frames are drawn with their axes swapped, so the stored height shifts x and
            // the stored width shifts y.
            if ((anchor & 1) > 0) {
               height /= 2;
               x -= height;
            } else if ((anchor & 8) > 0) {
               x -= height;
            }

            if ((anchor & 2) > 0) {
               width /= 2;
               y -= width;
            } else if ((anchor & 32) > 0) {
               y -= width;
            }
         }

         graphics.drawPixelImage(image, x, y, 20);
      } catch (Exception e) {
         // Any failure, such as an index out of range, is printed and swallowed; nothing is drawn
         // and the caller sees no exception.
         System.out.println("[EXC@RGBImageSet.java:106] " + e);
         e.printStackTrace();
      }

   }

   public int getFrameCount() {
      return this.packedDims.length;
   }

   /**
    * Counts every palette and frame pair, which is the index range drawFrame accepts.
    */
   public int getImageCount() {
      return this.packedDims.length * this.palettes.length;
   }

   public int getWidth(int index) {
      // The index is reduced modulo the frame count, so the same frame under any palette reports
      // the same size.
      return this.packedDims[index % this.packedDims.length] >> 10 & 1023;
   }

   public int getPaletteCount() {
      return this.palettes.length;
   }

   public int getHeight(int index) {
      return this.packedDims[index % this.packedDims.length] & 1023;
   }

   public void setPalette(int index, int[] palette) {
      // The new table is what write serialises; frames decoded in the constructor and images
      // already cached keep their earlier colours.
      this.palettes[index] = palette;
   }

   public void write(DataOutputStream stream) throws IOException {
      stream.write(headerTag);
      stream.writeByte(this.palettes.length);

      int i;
      for(i = 0; i < this.palettes.length; ++i) {
         this.writePalette(stream, this.palettes[i]);
      }

      stream.writeByte(this.packedDims.length);

      for(i = 0; i < this.packedDims.length; ++i) {
         this.writeFrame(stream, i);
      }

   }

   public RgbImageSet(InputStream input) throws IOException {
      this.readHeader(new DataInputStream(input));
      this.frames = new Object[this.palettes.length * this.frameData.length];

      for(int palette = 0; palette < this.palettes.length; ++palette) {
         for(int frame = 0; frame < this.frameData.length; ++frame) {
            // Every palette is applied to every frame up front, so memory grows with the palette
            // count times the frame pixels.
            this.frames[frame + palette * this.frameData.length] = this.decodeFrame(palette, frame);
         }
      }

      this.frameCache = new Hashtable();
   }
}
