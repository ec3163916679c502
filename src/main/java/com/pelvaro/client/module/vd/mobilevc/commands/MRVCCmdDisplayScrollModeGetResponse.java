/*
 * Answers a scroll-mode query. The constructor captures the stream, the transaction id and the
 * mode. send emits them as one fixed-size message in the same layout as the other get-responses
 * here, with the mode as its only payload field.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdDisplayScrollModeGetResponse
	{
	private final int		COMMAND_SIZE	= 12;

	private VirtualStream	m_vStream;

	private int				m_transactionId;
	
	private int				m_scrollMode;
	
	public MRVCCmdDisplayScrollModeGetResponse(VirtualStream mrvStream, int transactionId, int scrollMode)
	{
		m_vStream = mrvStream;
		m_transactionId = transactionId;
		m_scrollMode = scrollMode;
	}

	public void send()
	{
		byte[] message = new byte[COMMAND_SIZE];

		int messageOffset = VdCommandHeader.serialize(message, 0, COMMAND_SIZE, MrVcConstants.CMD_DISPLAY_SCROLL_MODE_GET_RESPONSE, m_transactionId);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 0);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, 5);
		messageOffset = ArrayWriter.writeInt2(message, messageOffset, m_scrollMode);

		// A null stream skips the write, so the reply is dropped without any error.
		if (m_vStream != null)
			m_vStream.writeBytes(message, 0, message.length);

	}
	}
