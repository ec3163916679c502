package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Resource Manager Query Running Cancel command.
 * 
 */
public class SCardCmdResourceManagerQueryRunningCancel implements SCardCmdExternal
{
	/* The SCardVD header */
	private SCardVdHeader _header;	

	/***
	 * Constructor. Initializes a Resource Manager Query Running Cancel Request packet.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public SCardCmdResourceManagerQueryRunningCancel(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// No payload follows the header, so construction only stores it.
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
		// The stream is deliberately not read; this command is header only.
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
		// Inbound only; this code identifies the cancel variant of query running.
		return SCardConstants.CMD_RESOURCE_MANAGER_QUERY_RUNNING_CANCEL;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdResourceManagerQueryRunningCancel");
		return sb.toString();
	}	
}
