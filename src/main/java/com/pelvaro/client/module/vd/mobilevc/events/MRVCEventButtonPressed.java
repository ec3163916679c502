/*
 * Sends an 8-byte event that tells the host which button was pressed, tagged with the caller's
 * transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventButtonPressed {

    private static final int EVENT_SIZE = 8;

    public static void send(VirtualStream stream, int transactionId, int buttonId) throws IllegalArgumentException {
        // A null stream is rejected before any buffer is built.
        if (stream == null) {
            throw new IllegalArgumentException();
        }

        // The two-byte button id is the only field after the header.
        byte[] data = new byte[EVENT_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, EVENT_SIZE, MrVcConstants.EVENT_BUTTON_PRESSED, transactionId);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, buttonId);

        stream.writeBytes(data, 0, EVENT_SIZE);
    }
}
