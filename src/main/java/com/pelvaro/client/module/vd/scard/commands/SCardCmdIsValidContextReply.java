/*
 * Builds the fixed-size reply to a context validity check: the SCard header followed only by a
 * 4-byte return code, with results flag 0. It is only ever sent, so initialize throws. The return
 * code comes from the constructor or setReturnCode, and send serializes it.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdIsValidContextReply implements SCardCmdExternal
{
	/**
	 * Header plus the 4-byte return code. There is no variable part, so every reply is exactly
	 * this long.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4;

	private SCardVdHeader _header;
	/**
	 * @return the{@link #_header}
	 */
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{	
		throw new UnsupportedOperationException();
	}
	public void send(VirtualStream os) throws IOException
	{
		int totalLength = CMD_BASE_SIZE;
		byte[] data = new byte[totalLength];
		
		SCardVdHeader header = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), (byte)0);
		
		int offset = header.serialize(data, 0);
		// After this write, offset equals totalLength, so the whole buffer holds the message.
		offset = ArrayWriter.writeInt4(data, offset, _returnCode);
		
		os.writeBytes(data, 0, totalLength);
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_IS_VALID_RM_CONTEXT_REPLY;
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("ScardCmdIsValidContextReply: ");
		builder.append("ReturnCode: ");
		builder.append("0x" + Integer.toHexString(_returnCode));
		return builder.toString();
	}

	
	private int _returnCode;
	/**
	 * @return the{@link #_returnCode}
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}
	/**
	 * @param returnCode the {@link #_returnCode} to set
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}
	/**
	 * Leaves _returnCode at 0 until setReturnCode is called.
	 */
	public SCardCmdIsValidContextReply()
	{
		
	}
	public SCardCmdIsValidContextReply(int returnCode)
	{
		_returnCode = returnCode;
	}
}
