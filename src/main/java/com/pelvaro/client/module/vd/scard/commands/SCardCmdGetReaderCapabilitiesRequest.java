/*
 * Parses an inbound reader-capabilities request. After the caller has read the SCard header, the
 * body holds two 4-byte integers: the context handle, then the attribute id. The constructor reads
 * them at once through initialize, so the stream must sit just past the header. send throws
 * because this message is only ever received.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdGetReaderCapabilitiesRequest implements SCardCmdExternal
{
	private int _scContextHandle;
	private int _attributeId;	

	private SCardVdHeader _header;
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{	
		_header = header;

		// The read order matches the wire layout: handle first, attribute id second.
		_scContextHandle = is.readInt4();
		_attributeId = is.readInt4();
	}
	public void send(VirtualStream os) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_GET_READER_CAPABILITIES_REQUEST;
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardGetReaderCapabilitiesRequest: ");
		builder.append("SCContextHandle: ");
		builder.append("0x" + Integer.toHexString(_scContextHandle));
		builder.append(" ");
		builder.append("AttributeId: ");
		builder.append(_attributeId);
		builder.append(" ");
		return builder.toString();
	}

	public SCardCmdGetReaderCapabilitiesRequest(SCardVdHeader header, VirtualStream is) throws IOException
	{
		initialize(header, is);
	}
	public int getSCContextHandle()
	{
		return _scContextHandle;
	}
	public int getAttributeId()
	{
		return _attributeId;
	}
}
