/*
 * Probes one mirror by requesting its base URL plus path and races the other probes that share the
 * same flag and queue. The first probe to get HTTP 200 sets flag[0] and offers {index, open
 * connection, elapsed ms}, leaving the connection for the receiver to use. A later success
 * disconnects and offers nothing. Any failure disconnects and offers {index, IOException}.
 */
package unnamed;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.ArrayBlockingQueue;

class ConnectionProbe implements Runnable {

	final MirrorCache owner;

	final int index;

	final String path;

	final int[] flag;

	final ArrayBlockingQueue results;

	ConnectionProbe(final MirrorCache owner, final int index, final String path,
			final int[] flag, final ArrayBlockingQueue results) {
		this.owner = owner;
		this.index = index;
		this.path = path;
		this.flag = flag;
		this.results = results;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		HttpURLConnection connection = null;

		try {
			connection = MirrorCache.openConnection(this.owner.baseUrls[this.index]
					+ this.path);
			int code = connection.getResponseCode();
			if (code != 200) {
				throw new IOException("HTTP " + code + " "
						+ this.owner.baseUrls[this.index]);
			}

			long elapsed = System.currentTimeMillis() - start;
			// Locking the shared array makes the check-and-set atomic, so exactly one successful
			// probe can claim the win.
			synchronized (this.flag) {
				if (this.flag[0] == 0) {
					this.flag[0] = 1;
					results.offer(
							new Object[] { new Integer(this.index), connection,
									new Long(elapsed) });
					return;
				}
			}

			System.out
					.println("[kho] cong " + this.owner.baseUrls[this.index]
							+ " tra tieu de sau " + elapsed
							+ " ms, da co cong thang, cat");
			connection.disconnect();
		} catch (Throwable failure) {
			if (connection != null) {
				connection.disconnect();
			}

			// Non-IO throwables are wrapped using their string form, so the receiver always gets
			// an IOException.
			IOException error = failure instanceof IOException ? ((IOException) failure)
					: new IOException(String.valueOf(failure));
			System.out.println("[kho] cong hong "
					+ this.owner.baseUrls[this.index] + ": " + error);
			// offer on an ArrayBlockingQueue does not block; if the queue is full, the report is
			// dropped.
			results.offer(new Object[] { new Integer(this.index), error });
		}
	}
}
