/*
 * Serializes minimized-window metrics as five 4-byte ints, 20 bytes, with cbSize preset to that
 * same 20.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiMinimizedMetrics implements TwiReplyCmdInterface {
		int horizontalGap = 0;
		int verticalGap = 0;
		int cbSize = 20;
		int width = 154;
		int arrange = 8;

		public int write(byte[] messageBytes, int offset) {

		// The write order (cbSize, width, horizontal gap, vertical gap, arrange) sets the message
		// layout, not the order the fields are declared in.
		offset = ArrayWriter.writeInt4(messageBytes, offset, cbSize);
		offset = ArrayWriter.writeInt4(messageBytes, offset, width);
		offset = ArrayWriter.writeInt4(messageBytes, offset, horizontalGap);
		offset = ArrayWriter.writeInt4(messageBytes, offset, verticalGap);
		offset = ArrayWriter.writeInt4(messageBytes, offset, arrange);
		return offset;
		}

		public int size() {
			return 20;
		}
}
