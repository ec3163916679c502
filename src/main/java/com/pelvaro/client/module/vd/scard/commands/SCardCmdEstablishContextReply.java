/*
 * Builds the outbound reply to an establish-context request. A caller sets the return code and the
 * context handle, and send writes them after a header as one fixed-size packet. Parsing is not
 * available, so initialize always throws. toString prints both values in hex.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdEstablishContextReply implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _returnCode;
	/**
	 * Written after the return code as the second 4-byte value.
	 */
	private int _rmContextHandle;
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 8;
	
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public int getRMContextHandle() {
		return _rmContextHandle;
	}
	
	public int getReturnCode() {
		return _returnCode;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
		
	/**
	 * The layout is the header, the return code and the context handle, which gives the 8 in
	 * CMD_BASE_SIZE. The header is given that total, and the buffer is written in one call.
	 */
	public void send(VirtualStream os) throws IOException
	{
		int packetByteCount = CMD_BASE_SIZE;
		byte[] data = new byte[packetByteCount]; 
		int offs = 0;
		
		//Header
		offs = new SCardVdHeader((short)packetByteCount, (byte)SCardConstants.CMD_ESTABLISH_CONTEXT_REPLY, (byte)0).serialize(data, offs);
		
		offs = ArrayWriter.writeInt4(data, offs, _returnCode);
		offs = ArrayWriter.writeInt4(data, offs, _rmContextHandle);
		
		os.writeBytes(data, 0, packetByteCount);
	}
	
	public void setRMContextHandle(int rmContextHandle) {
		_rmContextHandle = rmContextHandle;
	}
	
	public void setReturnCode(int returnCode) {
		_returnCode = returnCode;
	}
	
	public String toString()
	{
		String result = "SCardCmdEstablishContextReply: ";
	
		result += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		result += "RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";
		
		return result;
	}	
	
	/**
	 * The no-argument constructor leaves both values at zero until the setters are called.
	 */
	public SCardCmdEstablishContextReply(
			int returnCode,
			int rmContextHandle) {
		_returnCode = returnCode;
		_rmContextHandle = rmContextHandle;
	}
	
	public SCardCmdEstablishContextReply() {
	}
	
	public int getCmdCode() {
		return SCardConstants.CMD_ESTABLISH_CONTEXT_REPLY;
	}
}
