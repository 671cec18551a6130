/*
 * Holds a glyph's decoded bitmap alongside its encoded bytes. read rebuilds both from the stream,
 * while write compresses the bitmap to PNG only when no bytes are held yet.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An image placed in a GlyphBlock, kept so the block can be rebuilt after the GL context is lost.
 * It is saved as its encoded bytes (PNG when it came without any): an int length, then the bytes.
 */
public class Glyph {
	public Bitmap bitmap;
	public byte[] data;

	public Glyph(Bitmap bitmap, byte[] data) {
		this.bitmap = bitmap;
		this.data = data;
	}

	public static Glyph read(DataInputStream in) throws IOException {
		// A negative length read from the stream makes this allocation throw before any bytes are
		// read.
		byte[] bytes = new byte[in.readInt()];
		in.readFully(bytes);
		return new Glyph(BitmapFactory.decodeByteArray(bytes, 0, bytes.length), bytes);
	}

	public void write(DataOutputStream out) throws IOException {
		if (data == null) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			// Caching the PNG bytes lets later writes reuse them instead of compressing again.
			data = png.toByteArray();
		}
		out.writeInt(data.length);
		out.write(data);
	}
}
