/*
 * Holds pixels in one of two forms. create and fromArray build writable images backed by a flat
 * row-major ARGB array, which setPixel, writePixels, resetPixels and drawTo use and newCursor
 * exposes through a PixelCursor. The constructors instead cut their source into per-row runs of
 * visible pixels, mark the image read-only and drop the flat array. Such images are rendered only
 * through drawRegion, which copies or blends their runs into a cursor's writable target image. The
 * flat-array methods need a writable image.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public class PixelImage {
   // Per row: null or an array of runs {start, length, pixels...} of visible pixels.
   private Object[] rows;
   /**
    * The colour setPixel writes; it starts as -1, with every bit set.
    */
   int color = -1;
   /**
    * At 255, drawRegion copies runs straight into the target; any lower value makes it blend each
    * pixel with the pixel already there.
    */
   private int alpha = 255;
   private int width;
   private int height;
   /**
    * A zero-filled row one image wide, which resetPixels copies over every row to clear the
    * buffer.
    */
   private int[] blankRow;
   private int[] pixels;
   /**
    * True for run-based images, which have no pixel buffer; newCursor then returns null.
    */
   boolean readOnly;

   // Averages two colours channel by channel.
   private int blend(int first, int second, int level) {
      // Fast path: adds the packed words and uses the carries at the channel boundaries to halve
      // red, green and blue in one step.
      if (level == 128) {
         int sum = first + second;
         return ((sum ^ first ^ second) & 16843008) + (sum & 16711422) >>> 1;
      } else {
         // Unpacks each channel, averages it on its own and forces the alpha byte to opaque.
         return ((first & 255) + (second & 255)) / 2 | ((((first >> 16 & 255) + (second >> 16 & 255)) / 2 << 16) + (((first >> 8 & 255) + (second >> 8 & 255)) / 2 << 8)) | -16777216;
      }
   }

   /**
    * A writable image whose pixels all start at zero.
    */
   public static PixelImage create(int width, int height) {
      PixelImage image = new PixelImage();
      image.blankRow = new int[width];
      image.width = width;
      image.height = height;
      image.pixels = new int[width * height];
      image.readOnly = false;
      return image;
   }

   public static PixelImage load(String path) throws IOException {
      return new PixelImage(Image.load(path));
   }

   public static PixelImage fromBytes(byte[] data, int offset, int length) throws IOException {
      return new PixelImage(Image.decode(data, offset, length));
   }

   public static PixelImage fromArray(int[] source, int width, int height, boolean keepAlpha) {
      PixelImage image = create(width, height);
      // Copies at most the smaller of the two lengths: a short source leaves the remaining pixels
      // at zero, and a long one is cut off.
      int count = Math.min(source.length, image.pixels.length);
      System.arraycopy(source, 0, image.pixels, 0, count);
      if (!keepAlpha) {
         for(int i = 0; i < image.blankRow.length; ++i) {
            image.blankRow[i] = 0;
         }

         for(int i = 0; i < image.pixels.length; ++i) {
            // ORing in the top byte sets every alpha to 255, so all pixels become opaque.
            image.pixels[i] |= -16777216;
         }
      }

      return image;
   }

   /**
    * Draws the source rectangle that starts at (srcX, srcY) to (destX, destY), kept inside the
    * cursor's clip. It reads rows, so only run-based images can be drawn this way.
    */
   final void drawRegion(PixelCursor cursor, int destX, int destY, int srcX, int srcY, int regionWidth, int regionHeight) {
      int clipX = cursor.getX();
      int clipY = cursor.getY();
      int clipWidth = cursor.getWidth();
      int clipHeight = cursor.getHeight();
      // This test rejects only regions that start past the clip's right or bottom edge; the clamps
      // below trim the rest.
      if (destX <= clipX + clipWidth && destY <= clipY + clipHeight) {
         int drawWidth = Math.min(regionWidth, this.getWidth());
         int drawHeight = Math.min(regionHeight, this.getHeight());
         // Moves the left edge onto the clip. With clipX 0, destX -5 and drawWidth 20, drawWidth
         // becomes 15, srcX grows by 5 and destX becomes 0.
         if (destX < clipX) {
            drawWidth += destX - clipX;
            srcX += clipX - destX;
            destX = clipX;
         }

         if (destY < clipY) {
            drawHeight += destY - clipY;
            srcY += clipY - destY;
            destY = clipY;
         }

         // Trims the width so the right edge stops at clipX + clipWidth.
         if (destX + drawWidth > clipX + clipWidth) {
            drawWidth = clipWidth + clipX - destX;
         }

         if (destY + drawHeight > clipY + clipHeight) {
            drawHeight = clipHeight + clipY - destY;
         }

         for(int row = 0; row < drawHeight; ++row) {
            // Source rows outside the image are skipped, and so are null rows, which have no
            // visible pixels.
            if (row + srcY >= 0 && row + srcY < this.rows.length) {
               Object[] runs = (Object[])this.rows[row + srcY];
               if (runs != null) {
                  for(int runIndex = 0; runIndex < runs.length; ++runIndex) {
                     int[] run = (int[])runs[runIndex];
                     int start = run[0];
                     int length = run[1];
                     // Cuts each run to the window srcX to srcX + drawWidth. A run starting at 3
                     // with length 10, with srcX 5 and drawWidth 4, becomes start 5 and length 8,
                     // then length 4.
                     if (start < srcX) {
                        length -= srcX - start;
                        start = srcX;
                     }

                     if (start + length > srcX + drawWidth) {
                        length -= start + length - (srcX + drawWidth);
                     }

                     // A run lying wholly outside the window ends up with a negative length and is
                     // skipped.
                     if (length >= 0) {
                        if (this.alpha < 255) {
                           for(int i = 0; i < length; ++i) {
                              // start - run[0] + 2 indexes the pixel within the run, past its two
                              // header entries. The target column shifts from destX by start -
                              // srcX.
                              int offset = (row + destY) * cursor.image.width + destX + start - srcX + i;
                              cursor.image.pixels[offset] = this.blend(cursor.image.pixels[offset], run[start - run[0] + 2 + i], this.alpha);
                           }
                        } else {
                           // At full alpha the run is copied straight over the target pixels, with
                           // no blending.
                           System.arraycopy(run, start - run[0] + 2, cursor.image.pixels, (row + destY) * cursor.image.width + destX + start - srcX, length);
                        }
                     }
                  }
               }
            }
         }

      }
   }

   final int getColor() {
      return this.color;
   }

   // Treats -1, 0xFFFFFF and 0 as transparent.
   private void buildRuns(int[] source) {
      // Each row's runs are maximal stretches of pixels that are not one of the three transparent
      // values. A run is laid out as {start x, length, pixel values}.
      int[] line = new int[this.width];
      this.rows = new Object[this.height];

      for(int y = 0; y < this.height; ++y) {
         System.arraycopy(source, y * this.width, line, 0, this.width);
         Vector runs = new Vector();

         for(int x = 0; x < this.width; ++x) {
            if (line[x] != -1 && line[x] != 16777215 && line[x] != 0) {
               int end;
               for(end = x; end < this.width; ++end) {
                  if (line[end] == -1 || line[end] == 16777215 || line[end] == 0) {
                     break;
                  }
               }

               int length = end - x;
               int[] run = new int[length + 2];
               run[0] = x;
               run[1] = length;
               System.arraycopy(line, x, run, 2, length);
               runs.addElement(run);
               // Setting x to end skips past the run, and the loop increment then also steps over
               // the transparent pixel that ended it.
               x = end;
            }
         }

         // A row without visible pixels stays null, so drawRegion can skip it without scanning.
         if (runs.size() > 0) {
            Object[] rowRuns = new Object[runs.size()];
            runs.copyInto(rowRuns);
            this.rows[y] = rowRuns;
         } else {
            this.rows[y] = null;
         }
      }

   }

   // Treats pixels with a zero alpha byte as transparent.
   private void buildRunsAlpha(int[] source, int threshold) {
      int[] line = new int[this.width];
      this.rows = new Object[this.height];

      for(int y = 0; y < this.height; ++y) {
         System.arraycopy(source, y * this.width, line, 0, this.width);
         Vector runs = new Vector();

         for(int x = 0; x < this.width; ++x) {
            // Any non-zero alpha counts as visible, so semi-transparent pixels are kept and later
            // copied unchanged.
            if ((line[x] & -16777216) != 0) {
               int end;
               for(end = x; end < this.width && (line[end] & -16777216) != 0; ++end) {
               }

               int length = end - x;
               int[] run = new int[length + 2];
               run[0] = x;
               run[1] = length;
               System.arraycopy(line, x, run, 2, length);
               runs.addElement(run);
               x = end;
            }
         }

         if (runs.size() > 0) {
            Object[] rowRuns = new Object[runs.size()];
            runs.copyInto(rowRuns);
            this.rows[y] = rowRuns;
         } else {
            this.rows[y] = null;
         }
      }

   }

   final void setColor(int color) {
      this.color = color;
   }

   final void setPixel(int x, int y) {
      this.pixels[y * this.width + x] = this.color;
   }

   /**
    * Clears the writable buffer, one row at a time, to the zeros held in blankRow.
    */
   public void resetPixels() {
      for(int y = 0; y < this.height; ++y) {
         System.arraycopy(this.blankRow, 0, this.pixels, y * this.width, this.width);
      }

   }

   public void drawTo(CanvasPainter graphics, int x, int y) {
      graphics.drawPixels(this.pixels, 0, this.width, x, y, this.width, this.height, false);
   }

   public GraphicsContext newCursor() {
      return this.readOnly ? null : new PixelCursor(this, this);
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * Copies count pixels starting at row-major offset y * width + x. A negative offset or a count
    * of zero or less returns an empty array.
    */
   protected int[] readPixels(int x, int y, int count) {
      int offset = y * this.width + x;
      if (offset >= 0 && count > 0) {
         int[] result = new int[count];
         System.arraycopy(this.pixels, offset, result, 0, count);
         return result;
      } else {
         return new int[0];
      }
   }

   public int getWidth() {
      return this.width;
   }

   public void setBlendAlpha(int alpha) {
      this.alpha = alpha;
   }

   /**
    * Negative coordinates are clamped to 0. The whole source is written row-major from that
    * offset, so a long source spans several rows.
    */
   protected void writePixels(int[] source, int x, int y) {
      if (x < 0) {
         x = 0;
      }

      if (y < 0) {
         y = 0;
      }

      System.arraycopy(source, 0, this.pixels, y * this.width + x, source.length);
   }

   /**
    * Builds a read-only run image from a row-major ARGB array, keeping only pixels whose alpha is
    * non-zero.
    */
   public PixelImage(int[] source, int width, int height) {
      this.width = width;
      this.height = height;
      this.blankRow = new int[width];
      this.readOnly = true;
      this.buildRunsAlpha(source, 255);
      this.pixels = null;
   }

   PixelImage(Image image, int threshold) {
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.blankRow = new int[this.width];
      this.pixels = new int[this.width * this.height];
      // Reads the image's ARGB into a temporary buffer and builds alpha-based runs from it; the
      // buffer is dropped afterwards.
      image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
      this.readOnly = true;
      this.buildRunsAlpha(this.pixels, threshold);
      this.pixels = null;
   }

   public PixelImage(Image image) {
      this.width = image.getWidth();
      this.height = image.getHeight();
      this.blankRow = new int[this.width];
      this.pixels = new int[this.width * this.height];
      image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
      this.readOnly = true;
      // Unlike the constructor above, this one decides transparency from the colour values, so
      // alpha is not checked.
      this.buildRuns(this.pixels);
      this.pixels = null;
   }

   private PixelImage() {
   }
}
