/*
 * Holds a host request to capture a still picture, decoded from the virtual stream. The owner
 * calls initialise with the already-parsed command header and the stream positioned at the
 * payload, then reads the values through the getters. Until initialise runs, every numeric field
 * is zero and the header is null. toString renders the request for logging and turns known
 * constant values into their names.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCapturePictureRequest implements MRVCHost2ClientCommand{
	private VdCommandHeader m_commandHeader;
	/**
	 * Logged in hex by toString, so a capture id of 255 appears as ff.
	 */
	private long m_captureId;
	private int m_quality;
	private int m_encoding;
	private int m_cameraSelection;
	private int m_desiredWidth;
	private int m_desiredHeight;
	/**
	 * Matched against the CMP_THUMBNAIL constants in toString. The thumbnail width and height
	 * below are read whatever this type is.
	 */
	private int m_thumbnailType;
	private int m_thumbnailWidth;
	private int m_thumbnailHeight;
	
	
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
	 * Get Thumbnail Height
	 * 
	 * @return Thumbnail Height
	 */
	public int getThumbnailHeight() {
		return m_thumbnailHeight;
	}

	/**
	 * Get Thumbnail Type
	 * 
	 * @return Thumbnail Type
	 */
	public int getThumbnailType() {
		return m_thumbnailType;
	}

	/**
	 * Get Thumbnail Width
	 * 
	 * @return Thumbnail Width
	 */
	public int getThumbnailWidth() {
		return m_thumbnailWidth;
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
	 * Initialise CMD_CAPTURE_PICTURE_REQUEST
	 * 
	 * @param commandHeader
	 *            Command header
	 * @param vStream
	 *            Virtual stream
	 */
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		// The header is stored as passed, then the payload fields are read from vStream in the
		// fixed order listed below. Reordering or skipping a read shifts every later field and
		// misparses the request.
		m_commandHeader = commandHeader;

		// INT8 captureID
		// UINT16 quality
		// UINT16 encoding
		// UINT16 camId
		// UINT32 desiredWidth
		// UINT32 desiredHeight
		// UINT16 thumbnailType
		// UINT16 thumbnailWidth
		// UINT16 thumbnailHeight
		m_captureId = vStream.readLong8();
		m_quality = vStream.readInt2();
		m_encoding = vStream.readInt2();
		m_cameraSelection = vStream.readInt2();
		// The desired width and height use four-byte reads, unlike the two-byte reads around them,
		// matching the UINT32 entries in the layout.
		m_desiredWidth = vStream.readInt4();
		m_desiredHeight = vStream.readInt4();
		m_thumbnailType = vStream.readInt2();
		m_thumbnailWidth = vStream.readInt2();
		// An EOFException from any read propagates to the caller. Fields read before it keep their
		// new values and the rest keep their earlier ones.
		m_thumbnailHeight = vStream.readInt2();
	}

	public String toString() {
		StringBuffer text = new StringBuffer();
		text.append("CMD_CAPTURE_PICTURE_REQUEST ");
		text.append("captureId=");
		text.append(Long.toHexString(m_captureId));
		text.append("; quality=");
		// Case labels must be compile-time constants. A quality matching none of them is printed
		// as its plain decimal number rather than with an INVALID marker.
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
			text.append(Integer.toString(m_quality));
			break;
		}
		text.append("; encoding=");
		// Only the JPEG and PNG image formats are named. Any other encoding value is printed after
		// an INVALID marker.
		switch (m_encoding) {
		case MrVcConstants.CMP_IMAGE_FORMAT_JPEG:
			text.append("CMP_IMAGE_FORMAT_JPEG");
			break;
		case MrVcConstants.CMP_IMAGE_FORMAT_PNG:
			text.append("CMP_IMAGE_FORMAT_PNG");
			break;
		default:
			text.append("*****INVALID***** " + m_encoding);
			break;
		}
		text.append("; cameraSelection=");
		// A camera value other than default, front or back is printed after an INVALID marker with
		// its number.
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
		// The desired size is printed as raw decimals, with no constant lookup.
		text.append("; desiredWidth=");
		text.append(Integer.toString(m_desiredWidth));
		text.append("; desiredHeight=");
		text.append(Integer.toString(m_desiredHeight));
		text.append("; thumbnailType=");
		// There are six named thumbnail types, from none to custom, and any other value is marked
		// INVALID.
		switch (m_thumbnailType) {
		case MrVcConstants.CMP_THUMBNAIL_NONE:
			text.append("CMP_THUMBNAIL_NONE");
			break;
		case MrVcConstants.CMP_THUMBNAIL_DEFAULT:
			text.append("CMP_THUMBNAIL_DEFAULT");
			break;
		case MrVcConstants.CMP_THUMBNAIL_SMALL:
			text.append("CMP_THUMBNAIL_SMALL");
			break;
		case MrVcConstants.CMP_THUMBNAIL_MEDIUM:
			text.append("CMP_THUMBNAIL_MEDIUM");
			break;
		case MrVcConstants.CMP_THUMBNAIL_LARGE:
			text.append("CMP_THUMBNAIL_LARGE");
			break;
		case MrVcConstants.CMP_THUMBNAIL_CUSTOM:
			text.append("CMP_THUMBNAIL_CUSTOM");
			break;
		default:
			text.append("*****INVALID***** " + m_thumbnailType);
			break;
		}
		// The returned text ends with the thumbnail type, so the thumbnail width and height are
		// left out of it.
		return text.toString();
	}
}
