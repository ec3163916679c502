/*
 * Parses an inbound control request. The constructor passes the header to initialize, which reads
 * the fixed fields and the first piece of input data. When the input is split across packets,
 * later pieces are added with appendAuxiliaryCmdRawData. getInBufferTotalByteCount gives the
 * announced full size, which can be compared with getInBuffer().length. send is not available in
 * this direction.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdControlRequest implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _controlCode;
	private short _oInBuffer;
	private short _inBufferByteCount;
	private byte[] _inBuffer = new byte[0];
	private int _outBufferByteCount;
	/**
	 * The full input size announced by the sender, which can be larger than the bytes carried in
	 * this packet.
	 */
	private int _inBufferTotalByteCount;
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 20;
		
	public SCardCmdControlRequest(SCardVdHeader header, VirtualStream is ) throws IOException  {
		initialize(header, is);
	}
	
	/**
	 * Copies the held bytes and then rawData into a new array. For example, 2000 held bytes plus
	 * 1500 appended bytes give 3500. Each call reallocates, and getInBuffer returns the current
	 * array.
	 */
	public void appendAuxiliaryCmdRawData(byte[] rawData) {
		byte[] newInBuffer = new byte[_inBuffer.length + rawData.length];
		System.arraycopy(_inBuffer, 0, newInBuffer, 0, _inBuffer.length);
		System.arraycopy(rawData, 0, newInBuffer, _inBuffer.length, rawData.length);
		_inBuffer = newInBuffer;
	}
	
	public int getControlCode() {
		return _controlCode;
	}
	
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public byte[] getInBuffer() {
		return _inBuffer;
	}
	
	public int getInBufferTotalByteCount() {
		return _inBufferTotalByteCount;
	}
	
	public int getOutBufferByteCount() {
		return _outBufferByteCount;
	}
	
	public int getSCContextHandle() {
		return _scContextHandle;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{		
		_header = header;
		
		// Fields are read in wire order: context handle and control code (4 bytes each), data
		// offset and length (2 each), then output size and total input size (4 each). Together
		// they make the 20 bytes in CMD_BASE_SIZE.
		_scContextHandle = is.readInt4();
		_controlCode = is.readInt4();
		// The 2-byte values are narrowed to short. A length that is zero or negative reads no data
		// and leaves an empty buffer.
		_oInBuffer = (short)is.readInt2();
		_inBufferByteCount = (short)is.readInt2();
		_outBufferByteCount = is.readInt4();
		_inBufferTotalByteCount = is.readInt4();
					
		if(_inBufferByteCount > (short)0)
		{
			if(_oInBuffer >= CMD_BASE_SIZE){
				// After the fixed fields the stream is treated as sitting at CMD_BASE_SIZE, so the
				// offset minus that value is skipped before the data. An offset below
				// CMD_BASE_SIZE with data present raises an IOException.
				is.skipBytes((short)(_oInBuffer - CMD_BASE_SIZE));
			} else { 
				throw new IOException("SCard VC ProtocolError: (_inBufferByteCount > 0) && (_oInBuffer < CMD_BASE_SIZE)");				
			}			
				
			byte[] inBuffer = new byte[_inBufferByteCount];							
			is.readBytes(inBuffer, 0, inBuffer.length);
			_inBuffer = inBuffer;
		}
		else {
			_inBuffer = new byte[0];						
		}
	}

	public void send(VirtualStream os) throws IOException
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
	
	public String toString()
	{
		String result = "";
		
		result += "SCardCmdControlRequest: ";
		result += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		result += "ControlCode: 0x" + Integer.toHexString(_controlCode) + " ";		
		result += "InBuffer: '" + SCardUtils.ByteArrayToHexString(_inBuffer) + "' ";
		result += "OutBufferByteCount: " + _outBufferByteCount + " " ;
		result += "InBufferTotalByteCount: " + _inBufferTotalByteCount + " ";
		
		return result;
	}		
	
	public int getCmdCode() {
		return SCardConstants.CMD_CONTROL_REQUEST;
	}
}
