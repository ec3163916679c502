/*
 * Serializes a reply of one 32-bit host identifier, held as an int so no cast is needed.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HSetFocus implements TwiReplyCmdInterface {

	private int hostID;		// 32 bit hostID


	public TwiC2HSetFocus (int l) {
		super();
		this.hostID = l;
	}

	public int getHostID() {
		return hostID;
	}

	public int write(byte[] messageBytes, int offset) {
		// Writes exactly the 4 bytes that size() reports.
		return ArrayWriter.writeInt4(messageBytes,  offset, hostID);
	}

	// hostID (4)
	public int size() {
		return 4;
	}
}
