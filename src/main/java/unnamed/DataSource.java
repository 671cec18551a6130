/*
 * Describes a media source that extends Lifecycle with format, duration, state, position and
 * length queries, byte reads into a buffer, and seeking to a position.
 */
package unnamed;

import java.io.IOException;

public interface DataSource extends Lifecycle {
	static final int MODE_START = 0;
	static final int MODE_CURRENT = 1;
	static final int MODE_END = 2;
	
	NamedValue getFormat();
	long getDuration();
	int getState();
	long getPosition();
	int getLength();
	int read(byte[] data, int offset, int length) throws IOException;
	long seek(long position) throws IOException;
}
