package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Resource Manager Query Running command.
 * 
 */
public class SCardCmdResourceManagerQueryRunning implements SCardCmdExternal 
{
	/* The SCardVD header */
	private SCardVdHeader _header;	

	/***
	 * Constructor. Initializes a Resource Manager Query Running Request packet.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public SCardCmdResourceManagerQueryRunning (SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// This command has no payload, so nothing is read from the stream beyond the header
		// already parsed.
		initialize(header, vs);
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
	 * Initializes this object.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		// Only the header is kept; the stream is left untouched because the command carries no
		// body.
		_header = header;
	}
	
	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param virtualStream The VirtualStream to serialize.
	 */
	public void send(VirtualStream virtualStream) throws IOException 
	{
		// Should never be called
		throw new UnsupportedOperationException();
	}

	/***
	 * Returns the SCardVD Command Code for this object.
	 * 
	 * @return The SCardVD Command Code.
	 */
	public int getCmdCode() 
	{
		// Inbound only; its answer is the running reply with code 131.
		return SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdResourceManagerQueryRunning");
		return sb.toString();
	}
}
