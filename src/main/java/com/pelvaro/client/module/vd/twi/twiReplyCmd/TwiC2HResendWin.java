/*
 * Serializes a 4-byte reply that holds only a host window identifier, and size() must stay in step
 * with write at 4 bytes.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HResendWin implements TwiReplyCmdInterface {
    private long hostID;		// we'll use only the 32 lsb of this

    public TwiC2HResendWin (long hostID) {
        super();
        this.hostID = hostID;
    }

    public long getHostID() {
        return hostID;
    }

    public int write(byte[] messageBytes, int offset) {
        // Only the low 32 bits reach the message, so two ids that differ only above bit 31 are
        // written identically.
        return ArrayWriter.writeInt4(messageBytes,  offset, (int) hostID);
    }

    // hostID (4)
    public int size() {
        return 4;
    }
}
