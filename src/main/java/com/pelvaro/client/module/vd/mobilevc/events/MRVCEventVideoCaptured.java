package com.pelvaro.client.module.vd.mobilevc.events;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.commands.MRVCCmdCaptureVideoRequest;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedFiles;
import com.pelvaro.client.module.vd.mobilevc.events.params.CapturedVideoProperties;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

/**
 * The class is responsible for sending the  VideoCaptured Event.
 */
public class MRVCEventVideoCaptured {

	/**
	 * This is the size of the header plus 42 bytes of fixed fields. The two path strings follow
	 * directly after it, so their offsets are measured from this value.
	 */
	private static final int EVENT_STRUCTURE_SIZE = 48;
	
	/**
	 * The action performed for the VideoCaptured Event.
	 * 
	 * @param stream               virtual stream
	 * @param request              capture video request
	 * @param impactedDeviceId     impacted device id
	 * @param methodResponseStatus response status
	 * @param capturedFiles        captured file paths
	 * @param videoProperties      captured video properties
	 * 
	 * @throws IllegalArgumentException
	 */
	public static void send(VirtualStream stream,
			MRVCCmdCaptureVideoRequest request, int impactedDeviceId,
			int methodResponseStatus, CapturedFiles capturedFiles,
			CapturedVideoProperties videoProperties)
			throws IllegalArgumentException, UnsupportedEncodingException {
		// A null request is not checked here and will fail later, when its header is read.
		if (stream == null || capturedFiles == null
				|| videoProperties == null
				|| capturedFiles.getMetadataFilePath() == null
				|| capturedFiles.getCaptureFilePath() == null) {
			throw new IllegalArgumentException();
		}

		byte[] dataArray = null;
		byte[] metaDataXMLFilePathNameParam = null;
		byte[] audioVideoFilePathNameParam = null;

		// Both paths are encoded with the same charset, so the lengths written below are byte
		// counts, not character counts.
		String charEncoding = DeviceUtils.getCharsetName("UTF8");

		metaDataXMLFilePathNameParam = capturedFiles.getMetadataFilePath()
				.getBytes(charEncoding);
		final int metaDataFilePathDataLen = metaDataXMLFilePathNameParam.length;

		audioVideoFilePathNameParam = capturedFiles.getCaptureFilePath()
				.getBytes(charEncoding);
		final int audioVideoFilePathDataLen = audioVideoFilePathNameParam.length;

		// lastOffset gives total byte count for the event structure
		int lastOffset = EVENT_STRUCTURE_SIZE + metaDataFilePathDataLen
				+ audioVideoFilePathDataLen;
		dataArray = new byte[lastOffset];

		int offset = 0;

		// The transaction id comes from the request, which ties this event to the capture command
		// it answers.
		offset = VdCommandHeader.serialize(dataArray, offset, lastOffset,
				MrVcConstants.EVENT_VIDEO_CAPTURED,
				request.getVdCommandHeader().getTransactionId());

		offset = ArrayWriter.writeInt2(dataArray, offset, impactedDeviceId);
		offset = ArrayWriter.writeInt2(dataArray, offset, methodResponseStatus);
		// 8 byte capture id
		offset = ArrayWriter.writeLong8(dataArray, offset,
				request.getCaptureId());

		// ....next..2 byte Metadata XML file pathname  Length
		offset = ArrayWriter.writeInt2(dataArray, offset,
				metaDataFilePathDataLen);
		// ....next..2 byte Metadata XML file pathname  offset
		offset = ArrayWriter.writeInt2(dataArray, offset,
				offset + 28);
		// .....2 byte Audio/Video recorded file pathname Length
		offset = ArrayWriter.writeInt2(dataArray, offset,
				audioVideoFilePathDataLen);
		// .....2 byte Audio/Video recorded file pathname offset
		offset = ArrayWriter.writeInt2(dataArray, offset,
				offset + 24 + metaDataFilePathDataLen);

		// .....4 byte Video file size
		offset = ArrayWriter.writeInt4(dataArray, offset,
				videoProperties.getFileSize());
		// .....2 byte Video quality
		offset = ArrayWriter.writeInt2(dataArray, offset,
				videoProperties.getQuality());
		// .....2 byte Camera selection
		offset = ArrayWriter.writeInt2(dataArray, offset,
				videoProperties.getCameraSelection());
		// .....2 byte Video encoding
		offset = ArrayWriter.writeInt2(dataArray, offset,
				videoProperties.getEncoding());
		// .....4 byte width and height
		offset = ArrayWriter.writeInt4(dataArray, offset,
				videoProperties.getWidth());
		offset = ArrayWriter.writeInt4(dataArray, offset,
				videoProperties.getHeight());
		// .....4 byte duration
		offset = ArrayWriter.writeInt4(dataArray, offset,
				videoProperties.getDuration());

		// ....next.. Metadata XML file pathname  data.

		if (metaDataFilePathDataLen > 0) {
			System.arraycopy(metaDataXMLFilePathNameParam, 0, dataArray,
					offset, metaDataFilePathDataLen);
			offset += metaDataFilePathDataLen;
		}
		// ..... Audio/Video recorded file pathname  data.

		if (audioVideoFilePathDataLen > 0) {
			System.arraycopy(audioVideoFilePathNameParam, 0, dataArray, offset,
					audioVideoFilePathDataLen);
		}

		stream.writeBytes(dataArray, 0, lastOffset);
	}

}
