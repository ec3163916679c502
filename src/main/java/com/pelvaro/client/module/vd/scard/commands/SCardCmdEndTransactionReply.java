/*
 * Builds the outbound reply to an end-transaction request. send writes a header followed by the
 * 4-byte return code as one packet of CMD_BASE_SIZE bytes. The return code comes from the
 * constructor or from setReturnCode. Parsing is not available, so initialize always throws.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdEndTransactionReply implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _returnCode;
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4;
	
	public SCardVdHeader getHeader() {
		return _header;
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
	 * The header is given the full packet size, header included, and the whole buffer is written
	 * in a single call.
	 */
	public void send(VirtualStream os) throws IOException
	{
		int packetByteCount = CMD_BASE_SIZE;
		byte[] data = new byte[packetByteCount]; 
		int offs = 0;
		
		//Header
		offs = new SCardVdHeader((short)packetByteCount, (byte)SCardConstants.CMD_END_TRANSACTION_REPLY, (byte)0).serialize(data, offs);
		
		offs = ArrayWriter.writeInt4(data, offs, _returnCode);
		
		os.writeBytes(data, 0, packetByteCount);
	}
	
	public void setReturnCode(int returnCode) {
		_returnCode = returnCode;
	}
	
	public String toString()
	{
		String result = "SCardCmdEndTransactionReply: ";
	
		result += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		
		return result;
	}	
	
	/**
	 * The no-argument constructor leaves the code at zero until setReturnCode is called.
	 */
	public SCardCmdEndTransactionReply(
			int returnCode) {
		_returnCode = returnCode;
	}
	
	public SCardCmdEndTransactionReply() {
	}
	
	public int getCmdCode() {
		return SCardConstants.CMD_END_TRANSACTION_REPLY;
	}
}
