/*
 * Builds outgoing packets and parses incoming ones in one big-endian layout: a 2-byte type, an
 * optional 4-byte sequence, then the payload. A packet for sending writes through a
 * DataOutputStream opened in the int constructor until finish() copies the bytes into data and
 * drops the stream. The byte-array constructor parses existing data instead, and each read method
 * advances readPos. Array writes put a 2-byte count before the elements (4 bytes for byte arrays)
 * and the matching reads expect the same prefix, so values must be read back in the order and
 * types they were written.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PacketBuffer {
    /**
     * One shared instance supplies the sequence ids for every packet built with addSequence.
     */
    private static final GameUtil platform = new GameUtil();
    public short type;
    public byte[] data;
    /**
     * Only set while writing: null for packets parsed from bytes and after finish(), so write
     * methods must be called before finish().
     */
    private ByteArrayOutputStream bytes = null;
    private DataOutputStream out = null;
    /**
     * Offset of the next byte to read; it starts at 2 to skip the type header.
     */
    private int readPos;
    /**
     * Stays -1 unless the constructor was asked to add a sequence number.
     */
    public int sequence = -1;
    public boolean handled;
    public boolean ordered;

    public PacketBuffer(final int type) {
        this(type, false);
    }

    public PacketBuffer(final int type, final boolean addSequence) {
        // Only the low 16 bits are kept, the same 16 bits writeShort puts into the header.
        this.type = (short) type;
        try {
            this.bytes = new ByteArrayOutputStream();
            this.out = new DataOutputStream(this.bytes);
            this.out.writeShort(type);
            if (addSequence) {
                this.sequence = platform.nextId();
                this.out.writeInt(this.sequence);
            }
        } catch (final IOException ioe) {
            /* never happens */
        }
    }

    public PacketBuffer(final byte[] data) {
        this.data = data;
        // The first two bytes are the type, e.g. 0x01 0x2C gives 300.
        this.type = (short) readUnsigned(data, 0, 2);
        this.readPos = 2;
    }

    public static HttpConnection openConnection(String url, final boolean proxyMode) throws IOException {
        String host = null;
        String proxy = proxyMode ? "proxy.invalid:80" : null;
        if (proxy != null) {
            int i = url.indexOf('/', 7);
            if (i >= 0) {
                // Send the request to the proxy and pass the original host in a header
                host = url.substring(7, i);
                url = url.substring(0, 7) + proxy + url.substring(i);
            }
        }
        final HttpConnection conn = (HttpConnection) Connections.open(url);
        if (host != null)
            conn.setHeader("X-Khong-Dung", host);

        return conn;
    }

    /**
     * Builds the number most significant byte first. Masking with 0xFF stops sign extension, so
     * bytes 0x01 0xFF give (1 << 8) | 255 = 511 rather than a negative value.
     */
    public static long readUnsigned(final byte[] data, final int offset, final int length) {
        long result = 0;

        for (int i = 0; i < length; i++) {
            result = result << 8 | data[offset + i] & 0xFF;
        }

        return result;
    }

    /**
     * Fills from the last byte back, shifting value right each time. For 258 with length 2 it
     * writes 0x01 then 0x02, and bits beyond length * 8 are dropped.
     */
    public static void writeBigEndian(int value, final byte[] data, final int offset, final int length) {
        for (int i = length - 1; i >= 0; i--) {
            data[offset + i] = (byte) (value & 0xFF);
            value >>= 8;
        }
    }

    public void writeLong(final long value) throws IOException {
        this.out.writeLong(value);
    }

    public void writeLongs(final long[] values) throws IOException {
        // The count keeps only 16 bits, and the readers read it back as unsigned, so 0 to 65535
        // elements round-trip.
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeLong(values[i]);
        }
    }

    public void writeShort(final short value) throws IOException {
        this.out.writeShort(value);
    }

    public void writeShorts(final short[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeShort(values[i]);
        }
    }

    public void writeString(final String value) throws IOException {
        // A null string is sent as "", so the reader gets an empty string and never null.
        this.out.writeUTF(value == null ? "" : value);
    }

    public void writeStrings(final String[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeUTF(values[i] == null ? "" : values[i]);
        }
    }

    public void finish() {
        // A second call, or a call on a parsed packet, returns here and changes nothing.
        if (this.bytes == null) {
            return;
        }
        try {
            this.out.flush();
            this.data = this.bytes.toByteArray();
        } catch (final Exception e) {
        } finally {
            try {
                this.out.close();
            } catch (final Exception e) {
            }
        }
        this.bytes = null;
        this.out = null;
        // type is public, so rewriting the header here applies any change made to it after
        // construction.
        writeBigEndian(this.type, this.data, 0, 2);
    }

    public boolean readBoolean() {
        // Only the byte 1 reads as true; writeBoolean writes 1 or 0.
        return this.data[this.readPos++] == 1;
    }

    public boolean[] readBooleans() {
        int count = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        final boolean[] values = new boolean[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readBoolean();
        }

        return values;
    }

    public byte readByte() {
        return this.data[this.readPos++];
    }

    public byte[] readBytes() {
        // Byte arrays carry a 4-byte count, matching writeBytes, unlike the 2-byte counts of the
        // other arrays.
        int count = (int) readUnsigned(this.data, this.readPos, 4);
        this.readPos += 4;
        final byte[] values = new byte[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readByte();
        }

        return values;
    }

    public int readInt() {
        // The cast restores the sign: 0xFFFFFFFF reads as 4294967295 and becomes -1.
        int value = (int) readUnsigned(this.data, this.readPos, 4);
        this.readPos += 4;
        return value;
    }

    public int[] readInts() {
        int count = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        final int[] values = new int[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readInt();
        }

        return values;
    }

    public long readLong() {
        long value = readUnsigned(this.data, this.readPos, 8);
        this.readPos += 8;
        return value;
    }

    public long[] readLongs() {
        int count = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        final long[] values = new long[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readLong();
        }

        return values;
    }

    public short readShort() {
        // The cast to short restores the sign: 0xFFFF becomes -1.
        short value = (short) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        return value;
    }

    public short[] readShorts() {
        int count = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        final short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readShort();
        }

        return values;
    }

    public String readString() {
        DataInputStream in = null;

        try {
            // High bit set: UTF-16 characters, byte length in the low 15 bits
            if ((this.data[this.readPos] & 0x80) != 0) {
                // For example, header bytes 0x80 0x04 give a length of 4 bytes, read as two
                // big-endian chars.
                int length = (int) (readUnsigned(this.data, this.readPos, 2) & 0x7FFF);
                this.readPos += 2;
                final char[] chars = new char[length / 2];
                for (int i = 0; i < chars.length; i++) {
                    chars[i] = (char) ((this.data[this.readPos] & 0xFF) << 8 | this.data[this.readPos + 1] & 0xFF);
                    this.readPos += 2;
                }

                return new String(chars);
            }

            in = new DataInputStream(new ByteArrayInputStream(this.data, this.readPos, this.data.length - this.readPos));
            // readPos is moved past the 2-byte length and the string bytes before decoding, e.g.
            // length 5 at position 10 leaves it at 17. The separate stream still starts at the old
            // position.
            final int length = this.readPos + (int) (2 + readUnsigned(this.data, this.readPos, 2));
            this.readPos = length;
            return GameUtil.readModifiedUTF(in);
        } catch (final Exception e) {
            // Any failure is printed and yields "". In the modified-UTF branch readPos has already
            // moved past the string by then.
            e.printStackTrace();
            return "";
        } finally {
            try {
                in.close();
            } catch (final Exception ex) {
            }
        }
    }

    public String[] readStrings() {
        int count = (int) readUnsigned(this.data, this.readPos, 2);
        this.readPos += 2;
        final String[] values = new String[count];
        for (int i = 0; i < count; i++) {
            values[i] = this.readString();
        }

        return values;
    }

    public int readUByte() {
        return this.data[this.readPos++] & 0xFF;
    }

    public int readUShort() {
        // Masking gives 0 to 65535, so 0xFFFF reads as 65535 instead of -1.
        return this.readShort() & 0xFFFF;
    }

    public void rewind() {
        // Only the type is skipped, so a sequence number written at construction is read back as
        // payload.
        this.readPos = 2;
    }

    public void setUnitId(final int unitId) {
        // Overwrites the 4 bytes at readPos without advancing it, which patches the int the next
        // readInt would return. It needs data to be set, either parsed or after finish().
        writeBigEndian(unitId, this.data, this.readPos, 4);
    }

    public void writeBoolean(final boolean value) throws IOException {
        this.out.writeBoolean(value);
    }

    public void writeBooleans(final boolean[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeBoolean(values[i]);
        }
    }

    public void writeByte(final byte value) throws IOException {
        this.out.writeByte(value);
    }

    public void writeBytes(final byte[] values) throws IOException {
        this.out.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeByte(values[i]);
        }
    }

    public void writeInt(final int value) throws IOException {
        this.out.writeInt(value);
    }

    public void writeInts(final int[] values) throws IOException {
        this.out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            this.out.writeInt(values[i]);
        }
    }
}
