package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * Container for the ASCex SCardReconnectRequest data structure.
 * 
 */
public class SCardCmdReconnectRequest implements SCardCmdExternal
{
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _shareModeFlag;
	private int _protocolsBitMask;
	private int _initializationFlag;
	
	public SCardCmdReconnectRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// Parsing happens in the constructor, so a short stream fails construction with the
		// IOException.
		initialize(header, vs);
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
	 * Returns the _initializationFlag
	 * 
	 * @return _initializationFlag
	 */
	public int getInitializationFlag()
	{
		return _initializationFlag;
	}
	
	/***
	 * Returns the _protocolsBitMask
	 * 
	 * @return _protocolsBitMask
	 */
	public int getProtocolsBitMask()
	{
		return _protocolsBitMask;
	}

	/***
	 * Returns the _scContextHandle
	 * 
	 * @return _scContextHandle
	 */
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}
	
	/***
	 * Returns the _shareModeFlag
	 * 
	 * @return _shareModeFlag
	 */
	public int getShareModeFlag()
	{
		return _shareModeFlag;
	}

	/***
	 * Initializes the internal data from the data input stream.
	 * 
	 * @param header - Formation about the virtual channel data that this PDU is enclosed in.
	 * @param vs - Stream containing the data for the PDU.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// Fields are read in wire order right after the header; reordering these reads would
		// misassign every value.
		_header = header;
		
		_scContextHandle = vs.readInt4();
		_shareModeFlag = vs.readInt4();
		_protocolsBitMask = vs.readInt4();
		_initializationFlag = vs.readInt4();
	}

	/***
	 * Writes the data of the PDU to the output stream.
	 * 
	 * @param vs - The virtual stream to write the data to.
	 */
	public void send(VirtualStream vs) throws IOException
	{
		// Requests are only received, never sent from this side.
		throw new UnsupportedOperationException();
	}

	/***
	 * Returns a text representation of this PDU.
	 * 
	 * @return The text representation of this PDU.
	 */
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("SCardReconnectRequest: ");
		
		sb.append("SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ");
		sb.append("ShareModeFlag: 0x" + Integer.toHexString(_shareModeFlag) + " ");
		sb.append("ProtocolsBitMask: 0x" + Integer.toHexString(_protocolsBitMask) + " ");
		sb.append("InitializationFlag: 0x" + Integer.toHexString(_initializationFlag) + " ");
		
		return sb.toString(); 
	}
	
	public int getCmdCode()
	{
		// Request codes in these files sit below 128, while the matching replies use the same code
		// plus 128, as here with 22 and 150.
		return SCardConstants.CMD_RECONNECT_REQUEST;
	}

}
