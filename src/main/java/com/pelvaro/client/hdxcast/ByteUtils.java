/*
 * Static helpers that read and write integers in little-endian byte order, lowest byte first,
 * either in a byte array at an index or appended to a ByteArrayOutputStream.
 */
package com.pelvaro.client.hdxcast;

import java.io.ByteArrayOutputStream;

/**
 * byte util functions
 */
public final class ByteUtils {
	public static final int readInt32(byte[] array, int index) {
		// Example: bytes 01 02 03 04 from index give 0x04030201; a set top bit in the last byte
		// makes the result negative.
		return (array[index] & 0xFF) | (array[index + 1] & 0xFF) << 8
				| (array[index + 2] & 0xFF) << 16 | (array[index + 3] & 0xFF) << 24;
	}

	public static final int readUInt8(byte[] array, int index) {
		// Masking turns a stored -1 byte into 255, so the result always lies in 0..255.
		return ((int) array[index] & 0xFF);
	}

	public static final int readInt16(byte[] array, int index) {
		return (array[index] & 0xFF) | (array[index + 1] & 0xFF) << 8;
	}

	/**
	 * Returns the index just past the two written bytes, so calls can be chained.
	 */
	public static final int putInt16(byte[] array, int index, int value) {
		array[index++] = (byte) value;
		array[index++] = (byte) (value >> 8);
		return index;
	}

	public static final void writeInt16(ByteArrayOutputStream stream, int value) {
		stream.write((byte) (value));
		stream.write((byte) (value >> 8));
	}

	public static final void writeInt32(ByteArrayOutputStream stream, int value) {
		stream.write((byte) (value));
		stream.write((byte) (value >> 8));
		stream.write((byte) (value >> 16));
		stream.write((byte) (value >> 24));
	}

	public static final void writeInt64(ByteArrayOutputStream stream, long value) {
		// The low four bytes are written from value directly and the high four from upper32,
		// giving eight bytes in order.
		int upper32 = (int) (value >>> 32);
		stream.write((byte) (value & 0xFF));
		stream.write((byte) ((value & 0xFF00) >> 8));
		stream.write((byte) ((value & 0xFF0000) >> 16));
		stream.write((byte) ((value & 0xFF000000) >> 24));
		stream.write((byte) (upper32 & 0xFF));
		stream.write((byte) ((upper32 & 0xFF00) >> 8));
		stream.write((byte) ((upper32 & 0xFF0000) >> 16));
		stream.write((byte) ((upper32 & 0xFF000000) >> 24));
	}
}
