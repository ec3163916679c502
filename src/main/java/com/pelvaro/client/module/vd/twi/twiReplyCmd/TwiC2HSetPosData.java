/*
 * Serializes a window position reply: a 4-byte host identifier followed by a rectangle.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect;

public class TwiC2HSetPosData implements TwiReplyCmdInterface {
		private long hostID;		// we'll use only the 32 lsb of this
		private TwiRect positionRect;


    	public TwiC2HSetPosData (long l, TwiRect inRect) {
			super();
			this.hostID = l;
			// A new TwiRect is built from inRect, so the reply keeps its own instance instead of
			// the caller's object.
			this.positionRect = new TwiRect(inRect);
		}

		public long getHostID() {
			return hostID;
		}

		public int size() {
			return positionRect.size() + 4;
		}

		public int write(byte[] messageBytes, int offset) {
			// The identifier comes before the rectangle in the message, even though size() adds
			// them in the other order.
			offset = ArrayWriter.writeInt4(messageBytes,  offset, (int)hostID);
			offset = positionRect.write(messageBytes, offset);
			return offset;
		}

}
