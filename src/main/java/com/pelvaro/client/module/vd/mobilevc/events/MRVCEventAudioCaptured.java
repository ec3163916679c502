/*
 * Builds and writes the reply to an audio capture request: a header with the request's transaction
 * id, the error fields, the capture id, a size and offset pair for each of two UTF-8 paths, the
 * audio properties, and then the bytes of the two paths. The metadata path goes first and the
 * capture path second. Each offset counts from the start of the packet, and the whole packet goes
 * out in one write.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureAudioRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedAudioProperties;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventAudioCaptured {

    private static final int EVENT_STRUCTURE_SIZE = 38;
    /**
     * The charset name is resolved once, when the class loads, and is used to encode both paths.
     */
    private static final String UTF8_CHARSET = DeviceUtils.getCharsetName("UTF8");

    public static void send(
            VirtualStream stream,
            MRVCCmdCaptureAudioRequest commandRequest,
            int errorCode,
            int errorExtraInfo,
            CapturedFiles capturedFiles,
            CapturedAudioProperties captureAudioProperties) throws Exception {
        // Only the files object, its two paths and the stream are checked. A null path is rejected
        // here rather than sent as empty.
        if (capturedFiles == null || capturedFiles.getMetadataFilePath() == null || capturedFiles.getCaptureFilePath() == null || stream == null) {
            throw new IllegalArgumentException();
        }

        byte[] requestCaptureFilePathBytes = capturedFiles.getMetadataFilePath().getBytes(UTF8_CHARSET);
        int requestCaptureFilePathSize = requestCaptureFilePathBytes.length;

        byte[] thumbFilePathBytes = capturedFiles.getCaptureFilePath().getBytes(UTF8_CHARSET);
        int thumbFilePathSize = thumbFilePathBytes.length;

        // The buffer holds the fixed part plus both encoded paths. For example, a 10-byte metadata
        // path and a 20-byte capture path give a 68-byte packet.
        int dataBufferSize =  EVENT_STRUCTURE_SIZE + requestCaptureFilePathSize + thumbFilePathSize;

        byte[] data = new byte[dataBufferSize];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, dataBufferSize, MrVcConstants.EVENT_AUDIO_CAPTURED, commandRequest.getVdCommandHeader().getTransactionId());

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorCode);
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, errorExtraInfo);
        writeIndex = ArrayWriter.writeLong8(data, writeIndex, commandRequest.getCaptureId());

        // Size and offset of each file path
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, requestCaptureFilePathSize);
        // At this point writeIndex is the position of this offset field. Eighteen fixed bytes
        // follow it: this field, the second size and offset, and 12 bytes of audio properties. So
        // the value written is where the first path is copied.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, writeIndex + 18);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, thumbFilePathSize);
        // The same rule applies here: 14 fixed bytes remain from this field's position, followed
        // by the first path. So the offset falls just past the metadata path bytes.
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, writeIndex + 14 + requestCaptureFilePathSize);

        writeIndex = ArrayWriter.writeInt4(data, writeIndex, captureAudioProperties.getFileSize());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, captureAudioProperties.getQuality());
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, captureAudioProperties.getEncoding());
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, captureAudioProperties.getDuration());

        // An empty path adds nothing, and writeIndex then already points at where the second path
        // starts.
        if (requestCaptureFilePathSize > 0) {
            System.arraycopy(requestCaptureFilePathBytes, 0, data, writeIndex, requestCaptureFilePathSize);
            writeIndex += requestCaptureFilePathSize;
        }

        if (thumbFilePathSize > 0) {
            System.arraycopy(thumbFilePathBytes, 0, data, writeIndex, thumbFilePathSize);
        }

        stream.writeBytes(data, 0, dataBufferSize);
    }

}
