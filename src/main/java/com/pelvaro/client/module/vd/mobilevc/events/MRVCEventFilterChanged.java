/*
 * Answers an event filter request with a 14-byte event. The event carries the resulting filter
 * state and echoes the request's transaction id, event id and filter flags.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdEventFilterRequest;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventFilterChanged {

    private static final int EVENT_SIZE = 14;

    public static void send(VirtualStream stream, MRVCCmdEventFilterRequest eventFilterRequest, int filterState) throws IllegalArgumentException {
        // The request is required, because three of the fields and the transaction id are read
        // from it.
        if (stream == null || eventFilterRequest == null) {
            throw new IllegalArgumentException();
        }

        byte[] data = new byte[EVENT_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, EVENT_SIZE, MrVcConstants.EVENT_FILTER_CHANGED, eventFilterRequest.getVdCommandHeader().getTransactionId());

        // The caller's filterState goes first, ahead of the constant 12 and the two fields echoed
        // from the request.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, filterState);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 12); // Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, eventFilterRequest.getEventId());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, eventFilterRequest.getFilterFlags());

        stream.writeBytes(data, 0, EVENT_SIZE);
    }
}
