/*
 * Sends an 18-byte reply to a capture removal request. It echoes the request's transaction id and
 * capture id alongside the error code and the extra error info.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureRemoveRequest;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventCaptureMediaRemoved {
    private static final int EVENT_STRUCTURE_SIZE = 18;

    public static void send(
            VirtualStream stream,
            MRVCCmdCaptureRemoveRequest command,
            int errorCode,
            int errorExtraInfo) {
        // Both the stream and the request are required, because the request supplies the
        // transaction id and the capture id.
        if (stream == null || command == null) {
            throw new IllegalArgumentException();
        }

        byte[] data = new byte[EVENT_STRUCTURE_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, EVENT_STRUCTURE_SIZE, MrVcConstants.EVENT_CAPTURE_MEDIA_REMOVED, command.getVdCommandHeader().getTransactionId());

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorExtraInfo);
        // The capture id is a full eight-byte value, and it fills the buffer exactly.
        writeIndex = ArrayWriter.writeLong8(data, writeIndex, command.getCaptureId());

        stream.writeBytes(data, 0, EVENT_STRUCTURE_SIZE);
    }
}
