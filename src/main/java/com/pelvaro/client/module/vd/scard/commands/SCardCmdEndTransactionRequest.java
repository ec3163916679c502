/*
 * Parses an inbound end-transaction request. The constructor passes the header to initialize,
 * which reads the card context handle and then the disposition flag, each as 4 bytes in that
 * order. Sending is not available in this direction.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdEndTransactionRequest implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _scContextHandle;
	private int _dispositionFlag;
	
	public SCardCmdEndTransactionRequest(SCardVdHeader header, VirtualStream is) throws IOException { 
		initialize(header, is);
	}
	
	public int getDispositionFlag() {
		return _dispositionFlag;
	}
	
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public int getSCContextHandle() {
		return _scContextHandle;
	}
	
	/**
	 * Only these 8 bytes follow the header, so there are no offsets or variable-length data to
	 * handle.
	 */
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{		
		_header = header;
		
		_scContextHandle = is.readInt4();
		_dispositionFlag = is.readInt4();
	}

	public void send(VirtualStream os) throws IOException
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
	
	public String toString()
	{
		String result = "";
		
		result += "SCardEndTransactionRequest: ";
		result += "SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ";
		result += "DispositionFlag: 0x" + Integer.toHexString(_dispositionFlag) + " ";
				
		return result;
	}		
	
	public int getCmdCode() {
		return SCardConstants.CMD_END_TRANSACTION_REQUEST;
	}
}
