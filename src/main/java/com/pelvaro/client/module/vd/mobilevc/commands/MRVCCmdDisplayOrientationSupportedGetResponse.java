/*
 * Sends a reply carrying the supported orientations for the request identified by the transaction
 * id. send writes the header, two fixed values and the supported-orientation value into a new
 * array, then writes the whole array to the stream.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplayOrientationSupportedGetResponse
	{
	/**
	 * Covers the header plus three writeInt2 fields, so any field added to send means raising this
	 * size.
	 */
	private final int		COMMAND_SIZE	= 12;

	private VirtualStream				m_vStream;
	
	private int							m_transactionId;
	private int							m_supportedOrientation;
	
	public MRVCCmdDisplayOrientationSupportedGetResponse(VirtualStream mrvStream, int transactionId, int supportedOrientation)
		{
		m_vStream = mrvStream;
		m_supportedOrientation = supportedOrientation;
		m_transactionId = transactionId;
		}

	public void send()
	{
		byte[] message = new byte[COMMAND_SIZE];

		int messageOffset = VdCommandHeader.serialize(message, 0, COMMAND_SIZE, MrVcConstants.CMD_DISPLAY_ORIENTATION_SUPPORTED_GET_RESPONSE, m_transactionId);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 0);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 5);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_supportedOrientation);

		if (m_vStream != null)
			m_vStream.writeBytes(message, 0, message.length);

	}
	}
