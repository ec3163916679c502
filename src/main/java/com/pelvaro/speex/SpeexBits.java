/*
 * Mirrors the state of the native bit buffer; the codec classes treat a zero address as a buffer
 * that init has not set up.
 */
package com.pelvaro.speex;

public class SpeexBits {
	int reserved1;
	long reserved2;

	private int nbBits;
	private int bitPtr;
	private int owner;
	int overflow;

	long address = 0L;

	int buf_size;

	private int bytePtr;

	@Override
	public String toString() {
		return " \u00ef\u00bf\u00bd SpeexBits : address=" + address + " | nbBits=" + nbBits + " | bytePtr=" + bytePtr + " | bitPtr=" + bitPtr + " | owner=" + owner;
	}

}
