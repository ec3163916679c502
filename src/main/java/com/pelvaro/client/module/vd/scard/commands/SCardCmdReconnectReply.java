package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * Contains the ASCex SCardReconnectReply data structure
 * 
 */
public class SCardCmdReconnectReply implements SCardCmdExternal
{
	/**
	 * Header plus two 4-byte fields, return code then active protocol, in that order on the wire.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() 
											 + 8; // Add the Return Code, and the ActiveProtocol

	private SCardVdHeader _header;
        private int _returnCode;
	private int _activeProtocol;

	public SCardCmdReconnectReply()
	{
		
	}
	
        public SCardCmdReconnectReply(int returnCode, int activeProtocol)
        {
            _returnCode = returnCode;
            _activeProtocol = activeProtocol;
        }
        
	/***
	 * Return the Active Protocol.
	 * 
	 * @return the Active Protocol.
	 */
	public int getActiveProtocol()
	{
		return _activeProtocol;
	}
	
	/***
	 * Returns the formation about the virtual channel data that this PDU is enclosed in.
	 * 
	 * @return - The formation about the virtual channel data that this PDU is enclosed in.
	 */
	public SCardVdHeader getHeader()
	{
		return _header;
	}

	/***
	 * Return the Return Code.
	 * 
	 * @return the Return Code.
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	/***
	 * Initializes the internal data from the data input stream.
	 * 
	 * @param header - Formation about the virtual channel data that this PDU is enclosed in.
	 * @param vs - Stream containing the data for the PDU.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// Replies are only ever built locally and sent, never parsed from the stream.
		throw new UnsupportedOperationException();
	}

	/***
	 * Writes the data of the PDU to the output stream.
	 * 
	 * @param vs - The virtual stream to write the data to.
	 */
	public void send(VirtualStream vs) throws IOException
	{
		int n = SCardCmdReconnectReply.CMD_BASE_SIZE;
		byte[] byteArray = new byte[n];
		
		int offset = 0;
		// The header's length field carries the full PDU size, header included; the command byte
		// matches getCmdCode.
		offset = new SCardVdHeader((short) n, (byte) SCardConstants.CMD_RECONNECT_REPLY, (byte) 0x0).serialize(byteArray, offset);
		offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
		offset = ArrayWriter.writeInt4(byteArray, offset, _activeProtocol);
		
		// The buffer is filled exactly, so the whole array is written in one call.
		vs.writeBytes(byteArray, 0, byteArray.length);
	}
	
	/***
	 * Sets the ActiveProtocol.
	 * 
	 * @param activeProtocol - the Active Protocol.
	 */
	public void setActiveProtocol(int activeProtocol)
	{
		_activeProtocol = activeProtocol;
	}
	
	/***
	 * Sets the Return Code.
	 * 
	 * @param returnCode - The Return Code.
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}
	
	/***
	 * Returns a text representation of this PDU.
	 * 
	 * @return The text representation of this PDU.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("SCardCmdReconnectReply: ");
		sb.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
		sb.append("ActiveProtocol: 0x" + Integer.toHexString(_activeProtocol) + " ");
		
		return sb.toString();
	}
	
	public int getCmdCode()
	{
		// Must stay equal to the unsigned value of the command byte written in send.
		return SCardConstants.CMD_RECONNECT_REPLY;
	}
}
