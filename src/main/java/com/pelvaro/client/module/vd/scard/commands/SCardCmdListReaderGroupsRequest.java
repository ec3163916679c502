/*
 * Parses an inbound request to list reader groups, whose body after the SCard header is one 4-byte
 * context handle. Construction calls initialize, which stores the header and reads that handle, so
 * the stream must sit right after the header. send throws because this message is only received.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReaderGroupsRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{	
		_header = header;

		_rmContextHandle = is.readInt4();
	}
	public void send(VirtualStream os) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_LIST_READER_GROUPS_REQUEST;
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdListReaderGroupsRequest: ");
		builder.append("RMContextHandle: ");
		builder.append("0x" + Integer.toHexString(_rmContextHandle));
		builder.append(" ");
		return builder.toString();
	}

	/**
	 * Set only by initialize; toString prints it in hex.
	 */
	private int _rmContextHandle;
	/**
	 * @return the{@link #_rmContextHandle}
	 */
	public int getRMContextHandle()
	{
		return _rmContextHandle;
	}
	public SCardCmdListReaderGroupsRequest(SCardVdHeader header, VirtualStream is) throws IOException
	{
		initialize(header, is);
	}
}
