package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Set Reader Capabilities Request command.
 * 
 */
public class SCardCmdSetReaderCapabilitiesRequest implements SCardCmdExternal
{
	/**
	 * Header plus context handle (4), attribute id (4), value offset (2) and byte count (2); the
	 * offset read from the wire is measured from the PDU start, so this is where the fixed part
	 * ends.
	 */
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 12; 
	
	/* The SCardVD header */
	private SCardVdHeader _header;
	
	/* The SCard context handle */
	private int _scContextHandle;
	
	/* The Attribute ID */
	private int _attributeId;
	
	/* Offset into stream to attribute value */
	private short _oAttributeValue;
	
	/* The number of bytes in the attribute value */
	private short _attributeValueByteCount;
	
	/* The Attribute Value */
	private byte[] _attributeValue;

	/***
	 * Constructor. Initializes a Set Reader Capabilities Request packet.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public SCardCmdSetReaderCapabilitiesRequest(SCardVdHeader header, VirtualStream vs) throws IOException
	{
		// Ensures a non-null value even before initialize runs.
		_attributeValue = new byte[] { };
		initialize(header, vs);
	}
	
	/***
	 * Gets the Atribute ID.
	 * 
	 * @return The Attribute ID.
	 */
	public int getAttributeId()
	{
		return _attributeId;
	}
	
	/***
	 * Gets the Attribute Value.
	 * 
	 * @return The Attribute Value.
	 */
	public byte[] getAttributeValue()
	{
		return _attributeValue;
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
		
		_scContextHandle = vs.readInt4();
		_attributeId = vs.readInt4();
		// Both 2-byte fields are held as signed shorts, so values of 0x8000 and above become
		// negative.
		_oAttributeValue = (short)vs.readInt2();
		_attributeValueByteCount = (short)vs.readInt2();
		// A zero or negative count leaves an empty value and reads nothing more.
		if (_attributeValueByteCount > 0)
		{
			// An offset pointing inside the fixed fields cannot hold the value, so it is rejected
			// as a protocol error.
			if (_oAttributeValue < CMD_BASE_SIZE)
			{
				throw new IOException("SCard VC ProtocolError: " +
					"(_attributeValueByteCount > 0) && (_oAttributeValue < CMD_BASE_SIZE)");
			}
			// Gap between the fixed fields and the value; for example offset 20 with a base size
			// of 20 skips nothing.
			int bytesToskip = _oAttributeValue - CMD_BASE_SIZE;
		
			vs.skipBytes((short)bytesToskip);
			_attributeValue = new byte[_attributeValueByteCount];
			vs.readBytes(_attributeValue, 0, _attributeValue.length);
		}
		else
		{
			_attributeValue = new byte[] { };
		}

	}
	
	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param virtualStream The VirtualStream to serialize.
	 */
	public void send(VirtualStream virtualStream) throws IOException 
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdSetReaderCapabilitiesRequest: ");
		sb.append("SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ");
		sb.append("AttributeId: " + _attributeId + " ");
		sb.append("AttributeValue: '" + SCardUtils.ByteArrayToHexString(_attributeValue) + "' ");
		return sb.toString();
	}

	/***
	 * Returns the SCardVD Command Code for this object.
	 * 
	 * @return The SCardVD Command Code.
	 */
	public int getCmdCode() 
	{
		return SCardConstants.CMD_SET_READER_CAPABILITIES_REQUEST;
	}
}
