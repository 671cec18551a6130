/*
 * Tests a byte array and reports whether it is accepted.
 */
package unnamed;

public interface ByteFilter {
    boolean accept(byte[] bytes);
}
