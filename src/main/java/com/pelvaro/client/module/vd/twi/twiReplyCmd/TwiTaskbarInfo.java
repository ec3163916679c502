/*
 * Serializes taskbar information as a rectangle followed by single bytes for edge and auto-hide,
 * so its size is the rectangle's plus 2.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiTaskbarInfo implements TwiReplyCmdInterface {
	byte edge;
	byte autoHide;
	TwiRect rect = new TwiRect();

	public int size() {
		return rect.size() + 1 + 1;
	}

	public int write(byte[] messageBytes, int offset) {
		offset = rect.write(messageBytes, offset);
		offset = ArrayWriter.writeByte(messageBytes, offset, edge);
		offset = ArrayWriter.writeByte(messageBytes, offset, autoHide);
		return offset;
	}
}
