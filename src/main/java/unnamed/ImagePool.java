/*
 * Keeps three tables keyed by file name. received holds complete files the server sent, partial
 * holds files still arriving, and shared holds decoded images. appendChunk fills a partial buffer
 * and moves it to received once the buffer is complete. loadData reads received before the synced
 * cache, and loadImage decodes through loadData and, when asked, remembers the result in shared.
 */
package unnamed;

import java.util.Hashtable;

/**
 * The game's file and image loader (GameCanvas.loader): data files come from the synced cache
 * (ResourceHelper) unless the server sent a newer copy (2382 chunks, kept in memory); images are
 * decoded into TileSets, and shared ones are pooled by name until unloaded.
 */
public class ImagePool {
    /** Size the server announced for the package file being received. */
    public int expectedSize;
    private final Hashtable received = new Hashtable();
    private final Hashtable partial = new Hashtable();
    private final Hashtable shared = new Hashtable();

    public byte[] loadData(String name) {
        byte[] data = (byte[]) received.get(name);
        // A received file shadows the cached copy for as long as this pool lives; nothing here
        // ever removes it.
        return data != null ? data : ResourceHelper.load(name);
    }

    /** A decoded image as a TileSet, or null when the file is missing or unreadable. */
    public TileSet loadImage(String name, boolean share) {
        // The pool is consulted only when share is true. An unshared call always decodes a new
        // TileSet, even if a pooled one exists.
        if (share) {
            TileSet pooled = (TileSet) shared.get(name);
            if (pooled != null) {
                return pooled;
            }
        }
        byte[] data = loadData(name);
        if (data == null) {
            return null;
        }
        try {
            TileSet image = new TileSet(data);
            image.sourceName = name;
            if (share) {
                shared.put(name, image);
            }
            return image;
        } catch (Exception e) {
            // A decode failure is printed and turned into null, the same result as a missing file.
            e.printStackTrace();
            return null;
        }
    }

    public void unload(String name) {
        shared.remove(name);
    }

    /** After a batch of stored files is applied, pooled images are decoded again on next use. */
    public void setBatching(boolean applied) {
        if (applied) {
            shared.clear();
        }
    }

    /** One chunk of a file the server sends in parts; the file is kept once its last byte arrives. */
    public void appendChunk(String name, int fileId, byte[] data, int totalSize, int offset) {
        byte[] whole = (byte[]) partial.get(name);
        // A first chunk, or one that announces a different total size, starts a fresh buffer and
        // discards what was gathered so far.
        if (whole == null || whole.length != totalSize) {
            whole = new byte[totalSize];
            partial.put(name, whole);
        }
        System.arraycopy(data, 0, whole, offset, data.length);
        // With a total of 1000, a 600-byte chunk at offset 400 gives 1000 >= 1000 and ends the
        // file. The test looks only at this chunk, so chunks are expected in order. A chunk
        // running past totalSize throws from arraycopy above.
        if (offset + data.length >= totalSize) {
            partial.remove(name);
            saveFile(name, fileId, whole);
        }
    }

    public void saveFile(String name, int fileId, byte[] data) {
        received.put(name, data);
        System.out.println("[FILE] " + name + " id=" + fileId + " " + data.length + "B");
    }

    public static int getEntryCount() {
        ImagePool pool = GameCanvas.loader;
        // Counts files as well as images, both finished and partial. Gives 0 before the loader
        // exists.
        return pool != null ? pool.shared.size() + pool.received.size() + pool.partial.size() : 0;
    }

    /** Images held in the pool. */
    public static int getValidCount() {
        ImagePool pool = GameCanvas.loader;
        return pool != null ? pool.shared.size() : 0;
    }
}
