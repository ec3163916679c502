/*
 * Builds the reply to a camera picture request and writes it in one call. The packet carries the
 * error fields, the request's picture id and format, a timestamp and the UTF-8 image path, laid
 * out as the block comment below lists and tagged with the request's transaction id.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCameraPictureTakeRequest;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

public class MRVCEventCameraPictureTaken {

    /*
    Event 63501, content after the command header:
    ERROR_CODE              2 bytes
    ERROR_EXTRA_INFO        2 bytes
    PICTURE_ID              4 bytes
    PICTURE_FORM            2 bytes
    TIMESTAMP               4 bytes
    IMAGE_FILE_PATH_SIZE    2 bytes
    IMAGE_FILE_PATH_OFFSET  2 bytes
    IMAGE_FILE_PATH         N bytes   // UTF8
     */

    private static final int EVENT_STRUCTURE_SIZE = 24;

    public static void send(
            VirtualStream stream,
            MRVCCmdCameraPictureTakeRequest commandRequest,
            int errorCode,
            int errorExtraInfo,
            long pictureTimestamp,
            String imageFilePath) throws IllegalArgumentException, UnsupportedEncodingException {
        // A null path is rejected, but an empty path is sent with size 0 and no trailing bytes.
        if (imageFilePath == null || stream == null) {
            throw new IllegalArgumentException();
        }

        // The literal charset name "UTF8" is accepted by String.getBytes as UTF-8. An
        // UnsupportedEncodingException would be passed on to the caller.
        byte[] imageFilePathBytes = imageFilePath.getBytes("UTF8");
        int imageFilePathSize = imageFilePathBytes.length;

        // The buffer holds the 24 fixed bytes plus the path, so a 30-byte path gives a 54-byte
        // packet.
        int dataBufferSize =  EVENT_STRUCTURE_SIZE + imageFilePathSize;

        byte[] data = new byte[dataBufferSize];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, dataBufferSize, MrVcConstants.EVENT_CAMERA_PICTURE_TAKEN, commandRequest.getVdCommandHeader().getTransactionId());

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorExtraInfo);
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, commandRequest.getPictureId());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, commandRequest.getPictureformat());
        // The cast keeps only the low 32 bits of the long timestamp.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, (int)pictureTimestamp);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, imageFilePathSize);
        // The path follows directly after the fixed fields, so its offset is the fixed size
        // itself. The copy below uses that same index instead of writeIndex.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, EVENT_STRUCTURE_SIZE); // offset of the file path


        if (imageFilePathSize > 0) {
            System.arraycopy(imageFilePathBytes, 0, data, EVENT_STRUCTURE_SIZE, imageFilePathSize);
        }

        stream.writeBytes(data, 0, dataBufferSize);
    }
}
