/*
 * Parses an inbound establish-context request. The constructor hands the header to initialize,
 * which reads a single 4-byte scope value. Sending is not available in this direction.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdEstablishContextRequest implements SCardCmdExternal
{
	// Data
	private SCardVdHeader _header;
	private int _scope;
		
	public SCardCmdEstablishContextRequest(SCardVdHeader header, VirtualStream is ) throws IOException  {
		initialize(header, is);
	}
		
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public int getScope() {
		return _scope;
	}
	
	/**
	 * Only the 4-byte scope follows the header. toString prints it in decimal rather than hex.
	 */
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{
		_header = header;
		_scope = is.readInt4();
	}

	public void send(VirtualStream os) throws IOException
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
	
	public String toString()
	{
		String result = "SCardCmdEstablishContextRequest: ";
		
		result += "Scope: " + _scope  + " ";
		
		return result;
	}		
	
	public int getCmdCode() {
		return SCardConstants.CMD_ESTABLISH_CONTEXT_REQUEST;
	}
}
