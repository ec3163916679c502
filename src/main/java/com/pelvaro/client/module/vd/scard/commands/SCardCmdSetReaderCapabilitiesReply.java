package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Set Reader Capabilities Reply command.
 * 
 */
public class SCardCmdSetReaderCapabilitiesReply implements SCardCmdExternal
{
	/**
	 * Header plus the 4-byte return code, nothing more.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4; // For header and returnCode
	
	/* The SCardVD header */
	private SCardVdHeader _header;
	
	/* The return code */
	private int _returnCode;
	
	/***
	 * Constructor.
	 */
	public SCardCmdSetReaderCapabilitiesReply()
	{
		
	}
	
	/***
	 * Constructor.  Initializes a Set Reader Capabilities Reply packet.
	 * 
	 * @param returnCode The return code.
	 */
	public SCardCmdSetReaderCapabilitiesReply(int returnCode)
	{
		_returnCode = returnCode;
	}

	/***
	 * Gets the SCardVD Header.
	 * 
	 * @return The SCardVD Header.
	 */
	public SCardVdHeader getHeader() 
	{
	    return _header;
	}
	
	/***
	 * Gets the return code.
	 * 
	 * @return The return code.
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	/***
	 * Initializes this object.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		// Replies are built locally with a return code and sent, never parsed.
		throw new UnsupportedOperationException();
	}
	
	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param virtualStream The VirtualStream to serialize.
	 */
	public void send(VirtualStream virtualStream) throws IOException 
	{
		int cmdSize = CMD_BASE_SIZE;
		byte[] byteArray = new byte[cmdSize];
		
		int offset = 0;
		// -97 is 159 as an unsigned byte, the value getCmdCode returns; the length field covers
		// the header as well.
		offset = new SCardVdHeader((short)cmdSize,
				                    (byte) -97,
				                    (byte) 0x0).serialize(byteArray, offset);
		
		offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
		
		virtualStream.writeBytes(byteArray, 0, byteArray.length);
		
	}
	
	/***
	 * Sets the return code.
	 * 
	 * @param returnCode The return code.
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}

	/***
	 * Returns the SCardVD Command Code for this object.
	 * 
	 * @return The SCardVD Command Code.
	 */
	public int getCmdCode() 
	{
		// Request code 31 plus 128.
		return SCardConstants.CMD_SET_READER_CAPABILITIES_REPLY;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdSetReaderCapabilitiesReply: ");
		sb.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
		
		return sb.toString();
	}	
}
