/*
 * Serializes icon metrics as four 4-byte ints followed by a logical font block, 76 bytes in all
 * with the font's 60.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiIconMetrics implements TwiReplyCmdInterface {
	/**
	 * write sends cbSize as it is stored instead of computing it from size().
	 */
	int cbSize = 0;
	int horizontalSpacing = 0;
	int verticalSpacing = 0;
	int titleWrap = 0;
	TwiLogFont font = new TwiLogFont();

	public int size() {
		return 4+4+4+4+font.size();
	}

	public int write(byte[] messageBytes, int offset) {
	offset = ArrayWriter.writeInt4(messageBytes, offset, cbSize);
	offset = ArrayWriter.writeInt4(messageBytes, offset, horizontalSpacing);
	offset = ArrayWriter.writeInt4(messageBytes, offset, verticalSpacing);
	offset = ArrayWriter.writeInt4(messageBytes, offset, titleWrap);
	offset = font.write(messageBytes, offset);
	return offset;
	}

}
