/*
 * Sends a 14-byte event that reports the result of removing a camera picture, with the caller's
 * transaction id and picture id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventCameraPictureRemoved {

    private static final int EVENT_SIZE = 14;

    public static void send(
            VirtualStream stream,
            int transactionId,
            int errorCode,
            int pictureId) throws IllegalArgumentException {

        // No argument is checked here. A null stream fails only at the final write, after the
        // buffer has been filled.
        byte[] data = new byte[EVENT_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, EVENT_SIZE, MrVcConstants.EVENT_CAMERA_PICTURE_REMOVED, transactionId);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 2); // Unknown
        // The picture id takes four bytes, unlike the two-byte error code and constant before it.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, pictureId);

        stream.writeBytes(data, 0, EVENT_SIZE);
    }
}
