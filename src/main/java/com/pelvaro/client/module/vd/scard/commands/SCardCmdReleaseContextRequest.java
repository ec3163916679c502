/*
 * Parses an incoming release-context request. The constructor calls initialize, which keeps the
 * header and reads one 4-byte context handle from the stream.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdReleaseContextRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _rmContextHandle;

	public SCardCmdReleaseContextRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		initialize(header, vs);
	}
	
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	public int getRMContextHandle()
	{
		return _rmContextHandle;
	}

	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		_header = header;
		
		// The stream must already be positioned just past the header. Exactly 4 bytes are consumed
		// here.
		_rmContextHandle = vs.readInt4();
	}

	public void send(VirtualStream vs) throws IOException
	{
		// This request is only received and parsed, never sent.
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("SCardCmdReleaseContextRequest: ");
		
		sb.append("RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ");
		
		return sb.toString(); 
	}
	
	public int getCmdCode()
	{
		return SCardConstants.CMD_RELEASE_CONTEXT_REQUEST;
	}

}
