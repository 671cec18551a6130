/*
 * done and total are longs, so byte counts above the int range still fit.
 */
package unnamed;

/**
 * Callback for the cache sync: bytes saved so far, bytes wanted, the stage (0 checked, 1
 * downloading) and how many files are still missing.
 */
public abstract interface SyncProgressListener {
    void onProgress(long done, long total, int stage, int remaining);
}
