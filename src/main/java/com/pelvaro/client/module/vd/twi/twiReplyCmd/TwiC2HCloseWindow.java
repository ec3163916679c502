/*
 * Builds a 4-byte reply that carries only a host window identifier.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HCloseWindow implements TwiReplyCmdInterface {
	private long hostID;		// we'll use only the 32 lsb of this


	public TwiC2HCloseWindow (long hostID) {
		super();
		this.hostID = hostID;
	}

	public long getHostID() {
		return hostID;
	}

	public int write(byte[] messageBytes, int offset) {
		// The cast keeps the low 32 bits, so a hostID of 0x100000005 is written as 5.
		return ArrayWriter.writeInt4(messageBytes,  offset, (int) hostID);
	}

	public int size() {
            // hostID(4)
		return 4;
	}
}
