package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * CMD_DISPLAY_ORIENTATION_GET_REQUEST is sent from host to client to query display orientation.
 *
 */
public class MRVCCmdDisplayOrientationGetRequest implements MRVCHost2ClientCommand {
	private VdCommandHeader m_commandHeader;

	/**
	 * Get VD command header
	 */
	public VdCommandHeader getVdCommandHeader() {
		return m_commandHeader;
	}

	/**
	 * The request has no body after the header, so nothing is read from the stream.
	 */
	public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException {
		m_commandHeader = commandHeader;
	}
}
