/*
 * Builds a display-orientation reply for one transaction and writes it to the virtual stream. The
 * constructor only stores the stream, the transaction id and the orientation source. Each call to
 * send serialises the header and the orientation fields into a new array, so send can be called
 * more than once.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.OrientationInformation;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplayOrientationGetResponse
	{
	/**
	 * Must equal the header plus the five writeInt2 fields written in send, because the message
	 * array is allocated at exactly this size.
	 */
	private final int		COMMAND_SIZE	= 16;

	private VirtualStream				m_vStream;

	private int							m_transactionId;
	
	private OrientationInformation		m_orientationInformation;
	
	public MRVCCmdDisplayOrientationGetResponse(
			VirtualStream mrvStream, int transactionId, OrientationInformation orientationInfo)
	{
		m_vStream = mrvStream;
		m_transactionId = transactionId;
		m_orientationInformation = orientationInfo;
	}

	public void send()
	{
		byte[] message = new byte[COMMAND_SIZE];

		int messageOffset = VdCommandHeader.serialize(message, 0, COMMAND_SIZE, MrVcConstants.CMD_DISPLAY_ORIENTATION_GET_RESPONSE, m_transactionId);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 0);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 5);
		// Orientation values are read when send runs, not when the object is built, and a null
		// orientationInfo throws a NullPointerException here.
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_orientationInformation.getOrientation());
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_orientationInformation.getOrientation());
		
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_orientationInformation.getOrientationFlags());

		if (m_vStream != null)
			m_vStream.writeBytes(message, 0, message.length);

	}
	}
