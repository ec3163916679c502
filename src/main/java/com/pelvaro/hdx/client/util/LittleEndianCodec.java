/*
 * Converts between integers and little-endian bytes, least significant byte first, either through
 * streams or at an index in a byte array. The readers mask every byte with 0xFF so that a negative
 * byte value does not spread its sign bits. The stream readers treat the -1 end-of-stream value as
 * a 0xFF byte rather than failing. The ...At writers return the index just past what they wrote,
 * so calls can be chained to fill consecutive fields.
 */
package com.pelvaro.hdx.client.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class LittleEndianCodec {
    public final static int readUint16(InputStream in) throws IOException {
        int result = in.read() & 0xFF;
        result |= (in.read() & 0xFF) << 8;
        return result;
    }

    /**
     * The sign comes from the final short cast. Bytes FE FF give 0xFFFE, which is returned as -2,
     * whereas readUint16At returns 65534 for the same bytes.
     */
    public final static short readInt16At(byte[] bytes, int i) {
        int result = bytes[i] & 0xFF;
        i++;
        short hi = (short) ((bytes[i] & 0xFF) << 8);
        result |= hi;
        return (short) result;
    }

    /**
     * Shifting the last byte into bit 31 makes the result signed: bytes 00 00 00 80 give
     * Integer.MIN_VALUE.
     */
    public final static int readInt32(InputStream in) throws IOException {
        int result = in.read() & 0xFF;
        result |= (in.read() & 0xFF) << 8;
        result |= (in.read() & 0xFF) << 16;
        result |= (in.read() & 0xFF) << 24;
        return result;
    }

    /**
     * Reads bytes i to i+3 with the same sign rule as readInt32. The caller must keep i + 3 inside
     * the array, or an ArrayIndexOutOfBoundsException follows.
     */
    public final static int readInt32At(byte[] bytes, int i) {
        int result = bytes[i] & 0xFF;
        i++;
        int hi = (bytes[i] & 0xFF) << 8;
        result |= hi;
        i++;
        hi = (bytes[i] & 0xFF) << 16;
        result |= hi;
        i++;
        hi = (bytes[i] & 0xFF) << 24;
        result |= hi;
        return result;
    }

    public final static long readInt64(InputStream in) throws IOException {
        long result = in.read() & 0xFF;
        result |= (in.read() & 0xFF) << 8;
        result |= (in.read() & 0xFF) << 16;
        // From the fourth byte on, the shift must be done in long. An int shift of 0x80 by 24
        // turns negative and would sign-extend over the upper 32 bits. An int shift by 32 or more
        // wraps to a shift between 0 and 31.
        result |= (long) (in.read() & 0xFF) << 24;
        result |= (long) (in.read() & 0xFF) << 32;
        result |= (long) (in.read() & 0xFF) << 40;
        result |= (long) (in.read() & 0xFF) << 48;
        result |= (long) (in.read() & 0xFF) << 56;
        return result;
    }

    public final static int readUint8(InputStream in) throws IOException {
        return in.read() & 0xFF;
    }

    public final static int readUint8At(byte[] bytes, int i) {
        return bytes[i] & 0xFF;
    }

    public final static int readUint16At(byte[] bytes, int i) {
        int result = bytes[i] & 0xFF;
        i++;
        int hi = (bytes[i] & 0xFF) << 8;
        result |= hi;
        return result;
    }

    /**
     * Returns the full unsigned range as a long, so bytes FF FF FF FF give 4294967295 rather than
     * -1. The long cast on the last byte is needed for the same reason as in readInt64.
     */
    public final static long readUint32(InputStream in) throws IOException {
        long result = in.read() & 0xFF;
        result |= (in.read() & 0xFF) << 8;
        result |= (in.read() & 0xFF) << 16;
        result |= (long) (in.read() & 0xFF) << 24;
        return result;
    }

    /**
     * The byte casts keep only the low 8 bits of each shifted value, so bits above 16 are dropped;
     * the method returns i + 2.
     */
    public final static int writeInt16At(byte[] bytes, int i, int value) {

        bytes[i++] = (byte) value;
        bytes[i++] = (byte) (value >> 8);
        return i;
    }

    /**
     * ByteArrayOutputStream.write keeps the low 8 bits of its int argument, so each cast byte
     * lands unchanged.
     */
    public final static void writeInt16(ByteArrayOutputStream out, int value) {

        out.write((byte) value);
        out.write((byte) (value >> 8));
    }

    public final static int writeInt32At(byte[] bytes, int i, int value) {
        bytes[i++] = (byte) value;
        bytes[i++] = (byte) (value >> 8);
        bytes[i++] = (byte)(value>> 16);
        bytes[i++] = (byte)(value>> 24);
        return i;
    }

    public final static void writeInt32(ByteArrayOutputStream out, int value) {

        out.write((byte) value);
        out.write((byte) (value >> 8));
        out.write((byte)(value>>16));
        out.write((byte)(value>>24));

    }

    public final static int writeInt64At(byte[] bytes, int i, long value) {
        // The unsigned shift isolates the upper 32 bits, and the last four bytes are taken from
        // them with int masks.
        int hi = (int)(value >>> 32);

        bytes[i++] = (byte) (value & 0xFF);
        bytes[i++] = (byte) ((value & (long)0xFF00)>> 8);
        bytes[i++] = (byte)((value & (long)0xFF0000) >> 16);
        bytes[i++] = (byte)((value & (long)0xFF000000) >> 24);
        bytes[i++] = (byte)(hi & 0xFF);
        bytes[i++] = (byte)((hi & 0xFF00)>> 8);
        bytes[i++] = (byte)((hi & 0xFF0000) >> 16);
        bytes[i++] = (byte)((hi & 0xFF000000) >> 24);
        return i;
    }

    public final static void writeInt64(ByteArrayOutputStream out, long value) {
        int hi = (int)(value >>> 32);

        out.write((byte) (value & 0xFF));
        out.write((byte) ((value & (long)0xFF00)>> 8));
        out.write((byte)((value & (long)0xFF0000) >> 16));
        out.write((byte)((value & (long)0xFF000000) >> 24));
        out.write((byte)(hi & 0xFF));
        out.write((byte)((hi & 0xFF00)>> 8));
        out.write((byte)((hi & 0xFF0000) >> 16));
        out.write((byte)((hi & 0xFF000000) >> 24));

    }

    public final static void writeUint16(ByteArrayOutputStream out, int value) {

        out.write((byte) (value & 0xFF));
        out.write((byte) ((value & 0xFF00)>> 8));

    }

    /*Write only the 4 low bytes of a long value*/
    public final static int writeLowInt32At(byte[] bytes, int i, long value) {

        // Only bits 0 to 31 reach the array. For example, 0x100000002L writes 02 00 00 00 and
        // returns i + 4.
        bytes[i++] = (byte) (value & 0xFF);
        bytes[i++] = (byte) ((value & 0xFF00)>> 8);
        bytes[i++] = (byte)((value & 0xFF0000) >> 16);
        bytes[i++] = (byte)((value & 0xFF000000) >> 24);
        return i;
    }

    /*Write a int value as an unsigned value (ie without conversion to long value)*/
    public final static void writeUint32(ByteArrayOutputStream out, int value) {

        // Emits the same four bytes as writeInt32. A negative int such as -1 gives FF FF FF FF,
        // which readUint32 reads back as 4294967295.
        out.write((byte) (value & 0xFF));
        out.write((byte) ((value & 0xFF00)>> 8));
        out.write((byte)((value & 0xFF0000) >> 16));
        out.write((byte)((value & 0xFF000000) >> 24));

    }
}
