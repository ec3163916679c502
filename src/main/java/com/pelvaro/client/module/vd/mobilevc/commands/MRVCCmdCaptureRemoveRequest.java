package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host request to remove one earlier capture, named by its id.
 */
public class MRVCCmdCaptureRemoveRequest implements MRVCHost2ClientCommand {
	private VdCommandHeader m_commandHeader;
	/**
	 * Stays -1 until initialise reads an id, so an unread request can be told apart from capture
	 * id 0.
	 */
	private long m_captureId = -1;

	/**
	 * Create a new MRVC CMD_CAPTURE_REMOVE_REQUEST
	 */
	public MRVCCmdCaptureRemoveRequest() {
	}

	/**
	 * Get the captureId of the capture to be removed.
	 * 
	 * @return The captureId.
	 */
	public long getCaptureId() {
		return m_captureId;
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
	 * Initialise CMD_CAPTURE_REMOVE_REQUEST
	 * 
	 * @param commandHeader
	 *            Command header.
	 * @param vStream
	 *            Virtual stream.
	 */
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		m_commandHeader = commandHeader;
		// The body is only the 8-byte capture id that follows the header.
		m_captureId = vStream.readLong8();
	}

	public String toString() {
		return new StringBuffer().append("CMD_CAPTURE_REMOVE_REQUEST ").append("captureId=").append(
				Long.toHexString(m_captureId)).toString();
	}
}
