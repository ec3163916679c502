/*
 * Parses an inbound connect request. The constructor hands the already-read header to initialize.
 * initialize reads the fixed fields and then an optional reader name, which sits at an offset
 * inside the packet. Callers read the parsed values back through the getters. send is not
 * available in this direction.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdConnectRequest implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _preferredProtocolsBitMask;
	/**
	 * Stays an empty string when the request carries no name bytes.
	 */
	private String _readerName = "";
	/**
	 * This offset is counted from the packet start, so it is compared with CMD_BASE_SIZE, the end
	 * of the fixed part.
	 */
	private short _oReaderName;
	private int _rmContextHandle;
	private short _readerNameByteCount;
	private int _shareModeFlag;
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 16;
	
	public SCardCmdConnectRequest(SCardVdHeader header, VirtualStream is ) throws IOException  {
		initialize(header, is);
	}
		
	public SCardVdHeader getHeader() {
		return _header;
	}

	public int getPreferredProtocolsBitMask() {
		return _preferredProtocolsBitMask;
	}

	public int getRMContextHandle() {
		return _rmContextHandle;
	}

	public String getReaderName() {
		return _readerName;
	}
	
	public int getShareModeFlag() {
		return _shareModeFlag;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{
		// Header
		_header = header;
		
		// Field order on the wire is context handle (4), name offset (2), name length (2), share
		// mode (4) and protocol mask (4), which adds up to the 16 in CMD_BASE_SIZE.
		_rmContextHandle = is.readInt4();
		// The unsigned 2-byte values are narrowed to short, so a value above 32767 turns negative.
		// A negative length is treated as no name, and a negative offset fails the offset check
		// when a name is present.
		_oReaderName = (short)is.readUInt2();
		_readerNameByteCount = (short)is.readUInt2();
		_shareModeFlag = is.readInt4();
		_preferredProtocolsBitMask = is.readInt4();
		
		// Read variable sized data
		if(_readerNameByteCount > (short)0)
		{
			if(_oReaderName >= CMD_BASE_SIZE){
				// After the fixed fields the stream is treated as sitting at CMD_BASE_SIZE, so the
				// bytes to skip are the offset minus that value. For example, an offset of
				// CMD_BASE_SIZE + 4 skips four bytes before the name.
				is.skipBytes((short)(_oReaderName - CMD_BASE_SIZE));
			} else { 
				throw new IOException("SCard VC ProtocolError: (_readerNameByteCount > 0) && (_oReaderName < CMD_BASE_SIZE)");				
			}			
				
			byte[] byteYarr = new byte[_readerNameByteCount];					
			is.readBytes(byteYarr, 0, byteYarr.length);
				
			_readerName = SCardUtils.ByteArrayToString(byteYarr);			
		}
	}

	public void send(VirtualStream os) throws IOException
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
		
	public String toString()
	{
		String result = "SCardConnectRequest: ";
		
		result += "RMContextHandle: 0x" + Integer.toHexString(_rmContextHandle) + " ";
		result += "ShareModeFlag: 0x" + Integer.toHexString(_shareModeFlag) + " ";
		result += "PreferredProtocolsBitMask: 0x" + Integer.toHexString(_preferredProtocolsBitMask) + " ";
		result += "ReaderName: '" + _readerName + "' ";

		return result;
	}	
	
	public int getCmdCode() {
		return SCardConstants.CMD_CONNECT_REQUEST;
	}
}
