/*
 * Serializes an 8-byte preview control reply: a 4-byte host id followed by two 2-byte flag fields.
 */
package com.pelvaro.client.module.vd.twi.twiReplyCmd;

import com.pelvaro.client.module.vd.ArrayWriter;

public class TwiC2HPreviewControl implements TwiReplyCmdInterface {
    private int hostId;
    private short controlFlags;
    private short extraFlags;

    /**
     * The flags argument becomes controlFlags, while extraFlags has no setter and stays zero. Its
     * two bytes are therefore always written as zero.
     */
    public TwiC2HPreviewControl (int iId, short flags) {
    	hostId = 0;
        controlFlags = 0;
        extraFlags = 0;
    	hostId = iId;
    	controlFlags = flags;
    }

    public int getHostId() {
        return hostId;
    }

    // hostID (4 bytes), ctrlFlags (2 bytes), extraFlags (2 bytes)
    public int write(byte[] messageBytes, int offset) {
        offset = ArrayWriter.writeInt4 (messageBytes,  offset, hostId);
        offset = ArrayWriter.writeInt2 (messageBytes,  offset, controlFlags);
        offset = ArrayWriter.writeInt2 (messageBytes,  offset, extraFlags);
        return offset;
    }

    // hostID (4), ctrlFlags (2), extraFlags (2)
    public int size() {
        return 8;
    }
}
