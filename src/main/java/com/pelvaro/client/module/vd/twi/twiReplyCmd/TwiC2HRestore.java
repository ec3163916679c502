/*
 * Serializes a reply made of a single 4-byte host identifier, cut down from a long.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HRestore implements TwiReplyCmdInterface {
	private long hostID;		// we'll use only the 32 lsb of this


	/**
	 * The full long is stored, and the cut to 32 bits happens only when write runs.
	 */
	public TwiC2HRestore (long l) {
		super();
		this.hostID = l;
	}

	public long getHostID() {
		return hostID;
	}

	public int write(byte[] messageBytes, int offset) {
		return ArrayWriter.writeInt4(messageBytes,  offset, (int) hostID);
	}

	// hostID (4)
	public int size() {
		return 4;
	}

}
