/*
 * Adapts a Writer to the Android log. Characters are buffered, and each line is sent as a verbose
 * message under the GLSurfaceView tag, without its newline.
 */
package unnamed;

import android.util.Log;

import java.io.Writer;

class LogWriter extends Writer {
	private StringBuilder buffer = new StringBuilder();
	
	/**
	 * Empty lines are dropped, because an empty buffer is never logged.
	 */
	private void flushLine() {
		if (buffer.length() > 0) {
			Log.v("GLSurfaceView", buffer.toString());
			buffer.delete(0, buffer.length());
		}
	} 
	
	public void close() {
		flushLine();
	}
	
	/**
	 * flush and close also send a partial line that has no newline yet.
	 */
	public void flush() {
		flushLine();
	}
	
	public void write(char[] data, int offset, int length) {
		for (int i = 0; i < length; i++) {
			char ch = data[offset + i];
			if (ch == '\n') {
				flushLine();
			} else {
				buffer.append(ch);
			}
		}
	}
}
