/*
 * Holds a host request to record video, decoded from the virtual stream by initialise and then
 * exposed through getters. It follows the same read-then-get pattern as the picture request, but
 * reads no thumbnail fields and adds a duration limit after the desired size. Its encoding is
 * checked against the video encoding constants rather than image formats. toString formats the
 * values for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCaptureVideoRequest implements MRVCHost2ClientCommand{
	private VdCommandHeader m_commandHeader;
	private long m_captureId;
	private int m_quality;
	private int m_encoding;
	private int m_cameraSelection;
	private int m_desiredWidth;
	private int m_desiredHeight;
	/**
	 * Read last from the stream, after the desired height, and printed as a plain decimal.
	 */
	private int m_durationLimit;

	/**
	 * Get Camera Selection
	 * 
	 * @return Camera selection
	 */
	public int getCameraSelection() {
		return m_cameraSelection;
	}

	/**
	 * Get Capture Id
	 * 
	 * @return Capture Id
	 */
	public long getCaptureId() {
		return m_captureId;
	}

	/**
	 * Get Desired Height
	 * 
	 * @return Desired Height
	 */
	public int getDesiredHeight() {
		return m_desiredHeight;
	}

	/**
	 * Get Desired Width
	 * 
	 * @return Desired Width
	 */
	public int getDesiredWidth() {
		return m_desiredWidth;
	}

	/**
	 * Get Duration Limit
	 * 
	 * @return Duration Limit
	 */
	public int getDurationLimit() {
		return m_durationLimit;
	}

	/**
	 * Get Encoding
	 * 
	 * @return Encoding
	 */
	public int getEncoding() {
		return m_encoding;
	}

	/**
	 * Get Quality
	 * 
	 * @return Quality
	 */
	public int getQuality() {
		return m_quality;
	}

	/**
	 * Get VD command header.
	 * 
	 * @return Vd command header.
	 */
	public VdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	/**
	 * Initialise Video Capture Request
	 * 
	 * @param commandHeader
	 *            Command header
	 * @param vStream
	 *            Virtual stream
	 */
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		// PACKED struct CMP_STRUCTID_CAPTURE_VIDEO_REQUEST
		// {
		// INT8 captureID;
		// UINT16 quality;
		// UINT16 encoding;
		// UINT16 camID;
		// UINT32 desiredWidth;
		// UINT32 desiredHeight;
		// UINT32 durationLimit;
		// };
		m_commandHeader = commandHeader;
		// Reads follow the packed struct order above. Each read consumes the next bytes of
		// vStream, so this order must match the sender's layout exactly.
		m_captureId = vStream.readLong8();
		m_quality = vStream.readInt2();
		m_encoding = vStream.readInt2();
		m_cameraSelection = vStream.readInt2();
		// The desired width, desired height and duration limit each use readInt4, while the three
		// fields before them use readInt2.
		m_desiredWidth = vStream.readInt4();
		m_desiredHeight = vStream.readInt4();
		// An EOFException from any read leaves the fields after it unchanged and propagates to the
		// caller.
		m_durationLimit = vStream.readInt4();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("CMD_CAPTURE_VIDEO_REQUEST ");
		text.append("captureId=");
		text.append(Long.toHexString(m_captureId));
		text.append("; quality=");
		// Unlike the picture request, an unmatched quality here is printed after the INVALID
		// marker rather than as a bare number.
		switch (m_quality) {
		case MrVcConstants.CMP_CAPTURE_QUALITY_DEFAULT:
			text.append("CMP_CAPTURE_QUALITY_DEFAULT");
			break;
		case MrVcConstants.CMP_CAPTURE_QUALITY_LOW:
			text.append("CMP_CAPTURE_QUALITY_LOW");
			break;
		case MrVcConstants.CMP_CAPTURE_QUALITY_MEDIUM:
			text.append("CMP_CAPTURE_QUALITY_MEDIUM");
			break;
		case MrVcConstants.CMP_CAPTURE_QUALITY_HIGH:
			text.append("CMP_CAPTURE_QUALITY_HIGH");
			break;
		case MrVcConstants.CMP_CAPTURE_QUALITY_MAXIMUM:
			text.append("CMP_CAPTURE_QUALITY_MAXIMUM");
			break;
		default:
			text.append("*****INVALID***** " + m_quality);
			break;
		}
		text.append("; encoding=");
		// Encoding is matched against the video encoding constants (default, MPEG-4, H.264,
		// H.263), not the image format ones.
		switch (m_encoding) {
		case MrVcConstants.CMP_VIDEO_ENCODING_DEFAULT:
			text.append("CMP_VIDEO_ENCODING_DEFAULT");
			break;
		case MrVcConstants.CMP_VIDEO_ENCODING_MPEG4:
			text.append("CMP_VIDEO_ENCODING_MPEG4");
			break;
		case MrVcConstants.CMP_VIDEO_ENCODING_H264:
			text.append("CMP_VIDEO_ENCODING_H264");
			break;
		case MrVcConstants.CMP_VIDEO_ENCODING_H263:
			text.append("CMP_VIDEO_ENCODING_H263");
			break;
		default:
			text.append("*****INVALID***** " + m_encoding);
			break;
		}
		text.append("; cameraSelection=");
		// A camera value other than default, front or back is marked INVALID with its number.
		switch (m_cameraSelection) {
		case MrVcConstants.CMP_CAPTURE_CAMERA_DEFAULT:
			text.append("CMP_CAPTURE_CAMERA_DEFAULT");
			break;
		case MrVcConstants.CMP_CAPTURE_CAMERA_FRONT:
			text.append("CMP_CAPTURE_CAMERA_FRONT");
			break;
		case MrVcConstants.CMP_CAPTURE_CAMERA_BACK:
			text.append("CMP_CAPTURE_CAMERA_BACK");
			break;
		default:
			text.append("*****INVALID***** " + m_cameraSelection);
			break;
		}
		text.append("; desiredWidth=");
		text.append(Integer.toString(m_desiredWidth));
		text.append("; desiredHeight=");
		text.append(Integer.toString(m_desiredHeight));
		// The duration limit is the final item. For example, a limit of 30 ends the text with ";
		// durationLimit=30".
		text.append("; durationLimit=");
		text.append(Integer.toString(m_durationLimit));
		return text.toString();
	}
}
