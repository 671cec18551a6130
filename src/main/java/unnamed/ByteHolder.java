package unnamed;

/**
 * Byte payload holder; data is read and replaced whole.
 */
public interface ByteHolder extends DatedEntry {
    byte[] getData();
    void setData(byte[] data);
}
