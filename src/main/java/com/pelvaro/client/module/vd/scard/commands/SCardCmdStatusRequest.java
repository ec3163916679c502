package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Status Request command.
 * 
 */
public class SCardCmdStatusRequest implements SCardCmdExternal {
	
	/* The SCardVD header */
	private SCardVdHeader _header;
	
	/* The SCard context handle */
	private int _scContextHandle;

	/***
	 * Constructor. Initializes a Status Request packet.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public SCardCmdStatusRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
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
	 * Gets the SC Context Handle.
	 * 
	 * @return The SC Context Handle.
	 */
	public int getSCContextHandle()
	{
	    return _scContextHandle;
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
		
		// The context handle is the only payload field after the header.
		_scContextHandle = vs.readInt4();
	}

	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param virtualStream The VirtualStream to serialize.
	 */
	public void send(VirtualStream virtualStream) throws IOException 
	{
		// Requests are inbound only.
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardStatusRequest: ");
		sb.append("SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ");
		
		return sb.toString();
	}
	
	/***
	 * Returns the SCardVD Command Code for this object.
	 * 
	 * @return The SCardVD Command Code.
	 */
	public int getCmdCode() 
	{
		// The matching reply uses code 152.
		return SCardConstants.CMD_STATUS_REQUEST;
	}

}
