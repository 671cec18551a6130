/*
 * Adds a byte-array body to Message, with one getter and one setter.
 */
package unnamed;

/**
 * Byte payload holder; data is read and replaced whole.
 */
public interface BinaryMessage extends Message {
    byte[] getData();
    void setData(byte[] data);
}
