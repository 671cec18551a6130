/*
 * Contract for handing a named block of bytes to some destination.
 */
package unnamed;

import java.io.IOException;

interface BytesWriter {
	public abstract void write(final byte[] data, final String name) throws IOException;
}
