/*
 * Parses an inbound context-validity request whose body, after the SCard header, is a single
 * 4-byte context handle. The constructor reads it immediately through initialize and keeps the
 * header object the caller passed in. send throws because this message only travels inbound.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdIsValidContextRequest implements SCardCmdExternal
{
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
		_header = header;

		// Consumes exactly 4 bytes, so the stream must be positioned just after the header.
		_rmContextHandle = is.readInt4();
	}
	public void send(VirtualStream os) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_IS_VALID_RM_CONTEXT_REQUEST;
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdIsValidContextRequest: ");
		builder.append("RMContextHandle: ");
		builder.append("0x" + Integer.toHexString(_rmContextHandle));
		builder.append(" ");
		return builder.toString();
	}

	private int _rmContextHandle;
	/**
	 * @return the{@link #_rmContextHandle}
	 */
	public int getRMContextHandle()
	{
		return _rmContextHandle;
	}
	/**
	 * Reads from is during construction, so a failed read surfaces here as an IOException.
	 */
	public SCardCmdIsValidContextRequest(SCardVdHeader header, VirtualStream is) throws IOException
	{
		initialize(header, is);
	}
}
