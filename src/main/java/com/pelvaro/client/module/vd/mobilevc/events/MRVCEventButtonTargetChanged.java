/*
 * Sends a 14-byte event that reports the window and control a button now targets, tagged with the
 * caller's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventButtonTargetChanged {

    private static final int COMMAND_SIZE = 14;

    public static void send(VirtualStream stream, int transactionId, int buttonId, int targetWindowId, int targetControlId) throws IllegalArgumentException {
        if (stream == null) {
            throw new IllegalArgumentException();
        }

        byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_BUTTON_TARGET_CHANGED, transactionId);

        // Four two-byte fields follow the header, in this order: button, window, control and the
        // constant 12. Together with the header they fill COMMAND_SIZE exactly.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, buttonId);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, targetWindowId);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, targetControlId);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12); // Unknown

        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
