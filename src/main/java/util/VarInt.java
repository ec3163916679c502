package util;

/**
 * The CGP integer encodings: a variable-length value is one byte below 0x80, otherwise two, the
 * first holding the low 7 bits with the high bit set and the second the bits above them (as
 * ByteBuffer2.readVarInt reads it); a compact value is a fixed little-endian 16-bit field.
 */
public final class VarInt {
    private VarInt() {
    }

    /** Bytes that writeVarInt takes for the value. */
    public static int sizeOf(int value) {
        return value < 0x80 ? 1 : 2;
    }

    /** Bytes of a length prefix plus the length it announces. */
    public static int encodedSize(int length) {
        return sizeOf(length) + length;
    }

    /** Writes the value at offset and returns the offset just past it. */
    public static int writeVarInt(byte[] buf, int offset, int value) {
        if (value < 0x80) {
            buf[offset++] = (byte) value;
        } else {
            buf[offset++] = (byte) ((value & 0x7F) | 0x80);
            buf[offset++] = (byte) (value >>> 7);
        }
        return offset;
    }

    /** Writes the low 16 bits little endian and returns the offset just past them. */
    public static int writeCompact(byte[] buf, int offset, int value) {
        buf[offset++] = (byte) value;
        buf[offset++] = (byte) (value >>> 8);
        return offset;
    }
}
