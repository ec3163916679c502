/*
 * Sends a 12-byte event that carries the new scroll mode and two constant words, tagged with the
 * caller's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventScrollModeChanged {
    private static final int COMMAND_SIZE = 12;

    public static void send(VirtualStream stream, int transactionId, int scrollMode) throws IllegalArgumentException {
        // No argument is checked here. A null stream fails only at the final write, after the
        // buffer has been built.
        byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_SCROLL_MODE_CHANGED, transactionId);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, scrollMode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 0);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12);// Unknown


        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
