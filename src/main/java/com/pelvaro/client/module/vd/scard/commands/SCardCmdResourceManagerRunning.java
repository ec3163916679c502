package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * Defines the SCardVD Resource Manager Running command.
 * 
 */
public class SCardCmdResourceManagerRunning implements SCardCmdExternal 
{
	/**
	 * The reply is a bare header with no body fields.
	 */
	private static final int CMDBASESIZE = SCardVdHeader.getScardvdHeaderSize();
	
	private SCardVdHeader _header;

	/***
	 * Constructor.
	 */
	public SCardCmdResourceManagerRunning ()
	{
	}
	
	/***
	 * Constructor. Initializes a Resource Manager Running Reply packet.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public SCardCmdResourceManagerRunning (SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// Kept for symmetry with the other commands; only the header is stored.
		initialize(header, vs);
	}
	
	/***
	 * Gets the SCardVD Header
	 * 
	 * @return The SCardVD Header
	 */
	public SCardVdHeader getHeader() 
	{
	    return _header;
	}
	
	/***
	 * Initializes this object.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		_header = header;
	}
	
	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param vs The VirtualStream to serialize.
	 */
	public void send(VirtualStream vs) throws IOException 
	{		
		byte[] byteArray = new byte[CMDBASESIZE];
		
		// -125 is 131 as an unsigned byte, matching getCmdCode; the length equals the header size
		// since there is no body.
		SCardVdHeader responseHeader = new SCardVdHeader((short)(byteArray.length),
														 (byte) -125, (byte) 0x0);

		
		// The returned offset is ignored because nothing follows the header.
		responseHeader.serialize(byteArray,  0);
		vs.writeBytes(byteArray, 0, byteArray.length);
	}

	/***
	 * Returns the SCardVD Command Code for this object.
	 * 
	 * @return The SCardVD Command Code.
	 */
	public int getCmdCode() 
	{
		return SCardConstants.CMD_RESOURCE_MANAGER_RUNNING;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdResourceManagerRunning");
		return sb.toString();
	}
}
