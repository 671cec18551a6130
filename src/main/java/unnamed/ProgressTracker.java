/*
 * Runs once for each verified pack entry: it stores the entry through MirrorCache, then reports
 * running totals. doneBytes and doneFiles are one-element counters supplied by the caller, so
 * several trackers can add to the same totals.
 */
package unnamed;

import java.io.IOException;
import java.util.List;

/**
 * Saves each verified file into the cache and reports the bytes done so far, the bytes wanted and
 * how many files are still missing.
 */
class ProgressTracker implements PackEntryConsumer {
    final MirrorCache owner;
    final long[] doneBytes;
    final int[] doneFiles;
    final SyncProgressListener listener;
    final long totalBytes;
    final List missing;

    ProgressTracker(MirrorCache owner, long[] doneBytes, int[] doneFiles, SyncProgressListener listener, long totalBytes, List missing) {
        this.owner = owner;
        this.doneBytes = doneBytes;
        this.doneFiles = doneFiles;
        this.listener = listener;
        this.totalBytes = totalBytes;
        this.missing = missing;
    }

    @Override
    public void accept(Chunk chunk, byte[] data) throws IOException {
        // The entry is saved before it is counted, so an IOException from saveEntry leaves the
        // totals unchanged.
        owner.saveEntry(chunk, data);
        long done;
        int left;
        // One lock on doneBytes covers both counters, so done and left come from the same update;
        // with five missing files and one already done, left becomes 3.
        synchronized (doneBytes) {
            done = doneBytes[0] += data.length;
            left = missing.size() - ++doneFiles[0];
        }
        // The listener may be null and is called outside the lock.
        if (listener != null) {
            listener.onProgress(done, totalBytes, 1, left);
        }
    }
}
