/*
 * Builds the reply to a picture capture request and writes it in one call. Three optional UTF-8
 * paths (metadata, capture and thumbnail) are encoded first, and their sizes set both the packet
 * length and the offsets written into the fixed part. After the header come the error fields and
 * the request's capture id, then three size and offset pairs, then the picture properties
 * including the thumbnail details. The path bytes come last, in the same order as the pairs.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCapturePictureRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedPictureProperties;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

import app.logging2.Logger2;

public class MRVCEventPictureCaptured {
    private static final String TAG = "MRVCEventPictureCaptured";

    /**
     * These are the fixed bytes before the paths: after the header, 12 for the error fields and
     * capture id, 12 for the three size and offset pairs, and 24 for the picture properties.
     */
    private static final int EVENT_STRUCTURE_SIZE = 54;

    /**
     * Sends the picture captured event with the metadata, capture and thumbnail file paths.
     * A missing path is sent with size 0 and offset 0.
     */
    public static void send(
            VirtualStream stream,
            MRVCCmdCapturePictureRequest commandRequest,
            int errorCode,
            int errorExtraInfo,
            CapturedFiles capturedFiles,
            CapturedPictureProperties capturedPictureProperties) throws IllegalArgumentException, UnsupportedEncodingException {
        // All four objects are checked up front. Individual paths may still be null and are
        // handled below.
        if (capturedFiles == null || capturedPictureProperties == null || stream == null|| commandRequest == null) {
            throw new IllegalArgumentException();
        }

        // One charset name serves all three paths. An unknown name would surface as
        // UnsupportedEncodingException from getBytes and reach the caller.
        final String charset = DeviceUtils.getCharsetName("UTF8");

        // The capture file.
        byte[] captureFilePathBytes;
        int captureFilePathSize;
        // Calling getBytes on a null path throws NullPointerException. It is caught here, so the
        // path is treated as absent with size 0. A missing capture path is logged as an error,
        // while the other two are logged only as warnings.
        try {
            captureFilePathBytes = capturedFiles.getCaptureFilePath().getBytes(charset);
            captureFilePathSize = captureFilePathBytes.length;
        } catch (NullPointerException e) {
            Logger2.error(TAG, "File Path null");
            captureFilePathBytes = null;
            captureFilePathSize = 0;
        }

        // The Meta data file.
        byte[] metaDataFilePathBytes;
        int metaDataFilePathSize;
        try {
            metaDataFilePathBytes = capturedFiles.getMetadataFilePath().getBytes(charset);
            metaDataFilePathSize = metaDataFilePathBytes.length;
        } catch (NullPointerException e) {
            Logger2.warn(TAG, "Metadata path null");
            metaDataFilePathBytes = null;
            metaDataFilePathSize = 0;
        }

        // The Thumbnail file.
        byte[] thumbnailFilePathBytes;
        int thumbnailFilePathSize;
        try {
            thumbnailFilePathBytes = capturedFiles.getThumbnailFilePath().getBytes(charset);
            thumbnailFilePathSize = thumbnailFilePathBytes.length;
        } catch (NullPointerException e) {
            Logger2.warn(TAG, "ThumbnailFilePath null");
            thumbnailFilePathBytes = null;
            thumbnailFilePathSize = 0;
        }

        // Number of bytes switched over the wire.
        int packetSize = EVENT_STRUCTURE_SIZE +
                        metaDataFilePathSize +
                        captureFilePathSize +
                        thumbnailFilePathSize;

        // Holds the complete packet
        byte[] packetBytes = new byte[packetSize];

        int writePosition;
        // packetSize grows only by the paths that are present. For example, a 20-byte metadata
        // path, no capture path and a 15-byte thumbnail path give 54 + 20 + 15 = 89 bytes.
        writePosition = VdCommandHeader.serialize(
                packetBytes, 0,
                packetSize,
                MrVcConstants.EVENT_PICTURE_CAPTURED,
                commandRequest.getVdCommandHeader().getTransactionId());

        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, errorCode);
        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, errorExtraInfo);
        writePosition = ArrayWriter.writeLong8(packetBytes, writePosition, commandRequest.getCaptureId());

        // Size and offset of each file path (offset 0 when the path is missing)
        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, metaDataFilePathSize);
                // At this point writePosition is the position of this offset field. Thirty-four
                // fixed bytes follow from here: this field, two more pairs and the 24 bytes of
                // picture properties. So the value written is where the metadata path is copied.
                writePosition = ArrayWriter.writeInt2(
                        packetBytes, writePosition,
                        metaDataFilePathBytes != null ? writePosition + 34 : 0);

                writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, captureFilePathSize);
                // From this field 30 fixed bytes remain, followed by the metadata bytes. A missing
                // metadata path adds 0, so the capture path still gets the right start.
                writePosition = ArrayWriter.writeInt2(
                        packetBytes, writePosition,
                        captureFilePathBytes != null ? writePosition + 30 + metaDataFilePathSize : 0);

                writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, thumbnailFilePathSize);
                // From this field 26 fixed bytes remain, followed by the metadata and capture
                // bytes. With the 20-byte metadata path and no capture path from the example
                // above, the thumbnail starts 20 bytes past the end of the fixed part.
                writePosition = ArrayWriter.writeInt2(
                        packetBytes, writePosition,
                        thumbnailFilePathBytes != null ? writePosition + 26 + metaDataFilePathSize + captureFilePathSize : 0);

        // Picture Info structure
        writePosition = ArrayWriter.writeInt4(packetBytes, writePosition, capturedPictureProperties.getFileSize());
        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getQuality());
        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getCameraSelection());
        writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getEncoding());

        // Width and height take four bytes each, while the three thumbnail fields after them take
        // two bytes each.
        writePosition = ArrayWriter.writeInt4(packetBytes, writePosition, capturedPictureProperties.getWidth());
        writePosition = ArrayWriter.writeInt4(packetBytes, writePosition, capturedPictureProperties.getHeight());

                writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getThumbnailType());
                writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getThumbnailWidth());
                writePosition = ArrayWriter.writeInt2(packetBytes, writePosition, capturedPictureProperties.getThumbnailHeight());
        // All files are written here.

        // Metadata file
        if (metaDataFilePathBytes != null) {
            System.arraycopy(metaDataFilePathBytes, 0, packetBytes, writePosition, metaDataFilePathSize);
            writePosition += metaDataFilePathSize;
        }
        // Capture picture file
        if (captureFilePathBytes != null) {
            System.arraycopy(captureFilePathBytes, 0, packetBytes, writePosition, captureFilePathSize);
            writePosition += captureFilePathSize;
        }
        // Thumbnail file
        if (thumbnailFilePathBytes != null) {
            // No advance is needed after the last path, because the packet ends there.
            System.arraycopy(thumbnailFilePathBytes, 0, packetBytes, writePosition, thumbnailFilePathSize);
        }

        stream.writeBytes(packetBytes, 0, packetSize);
    }
}
