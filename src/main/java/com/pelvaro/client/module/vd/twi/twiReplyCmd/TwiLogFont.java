/*
 * Serializes a logical font record: five 4-byte ints, eight single bytes, then a fixed 32-byte
 * face name, 60 bytes in all.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiLogFont implements TwiReplyCmdInterface {
	/**
	 * This one value sets the array length allocated in the constructor and the byte count in both
	 * size() and the copy loop in write.
	 */
	static private int TWI_LF_FACESIZE = 32;
	int height = 0;
	int width = 0;
	int escapement = 0;
	int orientation = 0;
	int weight = 0;
	byte italic = 0;
	byte underline = 0;
	byte strikeOut = 0;
	byte charSet = 0;
	byte outPrecision = 0;
	byte clipPrecision = 0;
	byte quality = 0;
	byte pitchAndFamily = 0;
	byte faceName[];

	public TwiLogFont()
	{
		faceName = new byte[TWI_LF_FACESIZE];
	}

	public int size() {
		// The ints give 5 × 4 = 20, the flag bytes give 8 and the face name gives 32, for a total
		// of 60.
		return 4+4+4+4+4+1+1+1+1+1+1+1+1 + TWI_LF_FACESIZE;
	}

	public int write(byte[] messageBytes, int offset) {
		int i;
		offset = ArrayWriter.writeInt4(messageBytes, offset, height);
		offset = ArrayWriter.writeInt4(messageBytes, offset, width);
		offset = ArrayWriter.writeInt4(messageBytes, offset, escapement);
		offset = ArrayWriter.writeInt4(messageBytes, offset, orientation);
		offset = ArrayWriter.writeInt4(messageBytes, offset, weight);
		offset = ArrayWriter.writeByte(messageBytes, offset, italic);
		offset = ArrayWriter.writeByte(messageBytes, offset, underline);
		offset = ArrayWriter.writeByte(messageBytes, offset, strikeOut);
		offset = ArrayWriter.writeByte(messageBytes, offset, charSet);
		offset = ArrayWriter.writeByte(messageBytes, offset, outPrecision);
		offset = ArrayWriter.writeByte(messageBytes, offset, clipPrecision);
		offset = ArrayWriter.writeByte(messageBytes, offset, quality);
		offset = ArrayWriter.writeByte(messageBytes, offset, pitchAndFamily);
		// Copies the face name one byte at a time. Bytes never filled in are sent as the zeros a
		// new Java array holds.
		for (i = 0; i < TWI_LF_FACESIZE; i++){
			messageBytes[offset++] = faceName[i];
		}
		return offset;

	}
}
