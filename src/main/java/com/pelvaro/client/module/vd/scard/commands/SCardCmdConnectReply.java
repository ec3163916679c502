/*
 * Builds the outbound reply to a connect request and writes it to a stream. A caller sets the
 * return code, card context handle and active protocol, either through the three-argument
 * constructor or through the setters, and then calls send. send places these values after a header
 * in one fixed-size packet. Parsing is not available in this direction, so initialize always
 * throws. toString prints the three values in hex for logging.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdConnectReply implements SCardCmdExternal
{
	// Data
	private int _activeProtocol;
	private SCardVdHeader _header;
	private int _returnCode;
	/**
	 * Written second in the packet, between the return code and the active protocol.
	 */
	private int _scContextHandle;
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 12;
	
	public int getActiveProtocol() {
		return _activeProtocol;
	}
	
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public int getReturnCode() {
		return _returnCode;
	}
	
	public int getSCContextHandle() {
		return _scContextHandle;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
		
	/**
	 * The packet is the header followed by three 4-byte values, which is why CMD_BASE_SIZE adds 12
	 * to the header size. The header is given that same total as the packet size.
	 */
	public void send(VirtualStream os) throws IOException
	{
		int packetByteCount = CMD_BASE_SIZE;
		byte[] data = new byte[packetByteCount]; 
		int offs = 0;
		
		//Header
		offs = new SCardVdHeader((short)packetByteCount, (byte)SCardConstants.CMD_CONNECT_REPLY, (byte)0).serialize(data, offs);
		
		// Each ArrayWriter call returns the offset just past the bytes it wrote, so the three
		// values follow the header without gaps.
		offs = ArrayWriter.writeInt4(data, offs, _returnCode);
		offs = ArrayWriter.writeInt4(data, offs, _scContextHandle);
		offs = ArrayWriter.writeInt4(data, offs, _activeProtocol);
		
		os.writeBytes(data, 0, packetByteCount);
	}
	
	public void setActiveProtocol(int activeProtocol) {
		_activeProtocol = activeProtocol;
	}
	
	public void setReturnCode(int returnCode) {
		_returnCode = returnCode;
	}
	
	public void setSCContextHandle(int sCContextHandle) {
		_scContextHandle = sCContextHandle;
	}
	
	public String toString()
	{
		String result = "SCardCmdConnectReply: ";
	
		result += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		result += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		result += "ActiveProtocol: 0x" + Integer.toHexString(_activeProtocol) + " ";
		
		return result;
	}	
	
	/**
	 * Sets every wire value at once. The no-argument constructor leaves all three at zero until
	 * the setters are called.
	 */
	public SCardCmdConnectReply(
			int returnCode,
			int scContextHandle,
			int activeProtocol) {
		_returnCode = returnCode;
		_scContextHandle = scContextHandle;
		_activeProtocol = activeProtocol;
	}
	
	public SCardCmdConnectReply() {
	}
	
	public int getCmdCode() {
		return SCardConstants.CMD_CONNECT_REPLY;
	}

}
