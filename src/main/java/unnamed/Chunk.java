/*
 * Immutable manifest entry whose three final fields are set once by the constructor and read
 * directly within the package.
 */
package unnamed;

/**
 * One file of the mirror's manifest: its name, its size in bytes and its SHA-256 in lower-case hex.
 */
final class Chunk {
    final String name;
    final long size;
    final String hash;

    Chunk(String name, long size, String hash) {
        this.name = name;
        this.size = size;
        this.hash = hash;
    }
}
