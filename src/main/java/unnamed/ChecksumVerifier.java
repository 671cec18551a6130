/*
 * Checks a downloaded byte array against a chunk's expected size and SHA-256 hex digest, throwing
 * an IOException that names the chunk, both sizes and the origin on any mismatch.
 */
package unnamed;

import java.io.IOException;

class ChecksumVerifier implements BytesWriter {
	final Chunk expected;

	ChecksumVerifier(Chunk expected) {
		this.expected = expected;
	}

	@Override
	public void write(byte[] data, String origin) throws IOException {
		if (data.length != expected.size
				|| !MirrorCache.sha256Hex(data).equals(expected.hash)) {
			throw new IOException("sai sha/co: " + expected.name + " ("
					+ data.length + "/" + expected.size + ") tu " + origin);
		}
	}
}
