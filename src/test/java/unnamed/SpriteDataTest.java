/*
 * Builds sprite resources from hand-written byte layouts and checks their pixels, sizes and
 * drawing. A SpriteSheet is read from a palette-indexed layout, recoloured, written out and read
 * back. Another is read from a packed layout through a stream that returns one byte per read.
 * RgbImageSet reports frame sizes from a chunked layout, and a TileMap is resized onto a new
 * tileset and drawn into a Bitmap. Native graphics mode gives real Bitmap pixels that can be read
 * back.
 */
package unnamed;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Sprite sheets, image sets and tile maps built from their bytes, saved, read back and drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpriteDataTest {
    /**
     * Opaque ARGB colours, used both to build images and to compare the pixels read back.
     */
    static final int R = 0xFFFF0000, G = 0xFF00FF00, B = 0xFF0000FF, W = 0xFFFFFFFF, K = 0xFF000000;

    /**
     * The scanline equals the width, so the pixel at x, y lands at index y * width + x.
     */
    static int[] pixels(Image img) {
        int[] p = new int[img.getWidth() * img.getHeight()];
        img.getRGB(p, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return p;
    }

    /**
     * The try-with-resources block closes the gzip stream, which writes the trailer before the
     * buffer is read.
     */
    static byte[] gzip(byte... data) throws IOException {
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(data);
        }
        return gz.toByteArray();
    }

    @Test public void sheetWithTwoByteIndicesRecolouredSavedAndReadBack() throws Exception {
        byte[] tile = gzip(new byte[] {0, 1, 0, 2});   // a 2x1 tile of indices 1 and 2, gzipped
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PJP");                         // 'J': two bytes per pixel index
        out.writeByte(1);
        out.writeInt(3);
        out.writeBytes("PLTE");
        out.writeInt(K);
        out.writeInt(W);
        out.writeInt(W);
        out.writeByte(1);
        out.writeInt(tile.length + 6);
        out.writeBytes("DATA");                        // 'A': gzipped
        out.write(new byte[] {0, 0, 0, 2, 0, 1, 0});
        out.write(tile);
        SpriteSheet sheet = new SpriteSheet(new ByteArrayInputStream(bytes.toByteArray()));
        // The new palette maps indices 1 and 2 to red and green, so the tile's two pixels come out
        // as R, G.
        sheet.setPalette(0, new int[] {K, R, G});
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        sheet.write(new DataOutputStream(saved));
        SpriteSheet back = new SpriteSheet(new ByteArrayInputStream(saved.toByteArray()));
        // The copy read back must show the new palette as well as the sheet itself, so write saves
        // the recoloured palette.
        assertArrayEquals(new int[] {R, G}, pixels(back.getImage(0)));
        assertArrayEquals(new int[] {R, G}, pixels(sheet.getImage(0)));
    }

    @Test public void packedSheetFromAStreamThatGivesOneByteAtATime() throws Exception {
        byte[] extents = gzip(new byte[] {1, 0, 3, 0, 1, 0, 0});  // one 3x1 tile
        byte[] png = GraphicsLayerTest.png(3, 1, R, G, B);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIM");
        out.writeShort(extents.length);
        out.write(extents);
        out.writeByte(1);                              // one image, no block shared between images
        out.writeShort(0);
        out.writeShort(png.length);
        out.write(png);
        // Every read is capped at one byte, so the parser must keep reading until each block is
        // complete or the image comes out short.
        InputStream slow = new FilterInputStream(new ByteArrayInputStream(bytes.toByteArray())) {
            @Override public int read(byte[] b, int off, int len) throws IOException {
                return super.read(b, off, Math.min(len, 1));
            }
        };
        assertArrayEquals(new int[] {R, G, B}, pixels(new SpriteSheet(slow).getImages()[0]));
    }

    @Test public void imageSetFrameSize() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("PIP");
        out.writeByte(1);
        out.writeInt(1);
        out.writeBytes("PLTE");
        out.writeInt(R);
        out.writeByte(1);
        out.writeInt(2 + 6);                           // a 2x1 frame
        out.writeBytes("DUNZ");
        out.write(new byte[] {0, 0, 0, 2, 0, 1, 0, 0, 0});
        RgbImageSet set = new RgbImageSet(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals(2, set.getWidth(0));
        assertEquals(1, set.getHeight(0));
    }

    @Test public void tileMapResizedToANewTileset() {
        Image four = Image.createRGBImage(new int[] {R, R, R, R}, 4, 1, false);       // four 1x1 tiles
        Image blue = Image.createRGBImage(new int[] {B, B, B, B, B, B, B, B}, 4, 2, false); // two 2x2
        // A single-cell map over the four 1x1 tiles.
        TileMap map = new TileMap(1, 1, four, 1, 1);
        map.setTile(0, 0, 4);
        map.resize(blue, 2, 2);
        assertEquals(0, map.getTile(0, 0));            // tile 4 is past the new two: the cells are cleared
        // With 0 as the cleared value, tile 2 is the second 2x2 blue tile. The cell now covers the
        // whole 2x2 bitmap, so its last pixel is blue.
        map.setTile(0, 0, 2);
        Bitmap bmp = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        map.draw(new CanvasPainter(bmp));
        assertEquals(B, bmp.getPixel(1, 1));
    }
}
