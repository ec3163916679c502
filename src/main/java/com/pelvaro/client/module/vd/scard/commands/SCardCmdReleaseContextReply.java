/*
 * Builds the reply sent back for a release-context request as one byte array, an SCardVdHeader
 * followed by the 4-byte return code, and writes it to a VirtualStream in a single call. The
 * return code comes from the int constructor or setReturnCode and must be set before send.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdReleaseContextReply implements SCardCmdExternal
{
	/**
	 * The payload after the header is just the 4-byte return code.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4; // Add the ReturnCode

        private SCardVdHeader _header;
	private int _returnCode;

	public SCardCmdReleaseContextReply()
	{
		
	}
	
        public SCardCmdReleaseContextReply(int returnCode)
        {
            _returnCode = returnCode;
        }
        
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// This reply is only ever built and sent, never parsed from a stream.
		throw new UnsupportedOperationException();
	}

	public void send(VirtualStream vs) throws IOException
	{
		int n = SCardCmdReleaseContextReply.CMD_BASE_SIZE;
		// The buffer is sized to CMD_BASE_SIZE, the header length plus 4 for the return code.
		// Adding a field means raising CMD_BASE_SIZE too.
		byte[] byteArray = new byte[n];
		
		int offset = 0;
		// The command byte is the value getCmdCode returns; the length field
		// counts the header too.
		offset = new SCardVdHeader((short) n, (byte) SCardConstants.CMD_RELEASE_CONTEXT_REPLY, (byte) 0x0).serialize(byteArray, offset);
		offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
		
		vs.writeBytes(byteArray, 0, byteArray.length);		
	}

	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}
	
	
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("SCardCmdReleaseContextReply: ");
		sb.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
		
		return sb.toString();
	}
	
	public int getCmdCode()
	{
		return SCardConstants.CMD_RELEASE_CONTEXT_REPLY;
	}
}
