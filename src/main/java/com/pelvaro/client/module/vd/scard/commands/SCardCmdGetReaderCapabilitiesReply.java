/*
 * Builds and writes the reply to a reader-capabilities request: a return code and, on success, an
 * attribute value as raw bytes. The reply is only ever sent, so initialize throws and send does
 * all the work. send lays out an SCard header, a 4-byte return code, and a 2-byte offset and
 * 2-byte length that locate the value. The results-byte-count-only flag makes send report the size
 * of the value without including the value itself.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdGetReaderCapabilitiesReply implements SCardCmdExternal
{
	/**
	 * Header, plus 4 bytes of return code, plus two 2-byte fields for the value's offset and
	 * length. A full reply places the value right at this offset.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4 + 4;

	private int _returnCode;
	private byte[] _attributeValue;
	/**
	 * When true, send sets results flag 4 and reports only the value's length, with offset 0 and
	 * no value bytes.
	 */
	private boolean _bResultsByteCountOnly							= false;
	
	private SCardVdHeader _header;
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_GET_READER_CAPABILITIES_REPLY;
	}

	public SCardCmdGetReaderCapabilitiesReply(	int returnCode,
												byte[] attributeValue,
												boolean bResultsByteCountOnly)
	{
		_returnCode = returnCode;
		
		_attributeValue = attributeValue;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	public void send(VirtualStream os) throws IOException
	{
		int totalLength = CMD_BASE_SIZE;
		byte[] data = null;

		byte resultsFlag = 0;
		// Value bytes go out only when the return code is 0 and the value is non-empty. Any
		// non-zero code or empty value takes the else branch, which writes offset and length as 0.
		if(_returnCode == 0 && _attributeValue.length != 0)
		{
			int attributeValueLength = _attributeValue.length; 
							
			if(_bResultsByteCountOnly)
			{
				resultsFlag = 4;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, 0);	// no data offset
				offset = ArrayWriter.writeInt2(data, offset, attributeValueLength);
			}
			else
			{
				// Example: with a header of H bytes and a 6-byte value, totalLength is H+8+6, and
				// the offset field reads H+8, just past the fixed fields.
				totalLength += attributeValueLength;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE);
				offset = ArrayWriter.writeInt2(data, offset, attributeValueLength);
				System.arraycopy(_attributeValue, 0, data, offset, _attributeValue.length);
			}
		}
		else
		{
			// The flag still follows the count-only setting here, even though both offset and
			// length are written as 0.
			resultsFlag = _bResultsByteCountOnly ? (byte)4 : (byte)0;
			data = new byte[totalLength];
			int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
			offset = ArrayWriter.writeInt4(data, offset, _returnCode);
			offset = ArrayWriter.writeInt2(data, offset, 0);
			offset = ArrayWriter.writeInt2(data, offset, 0);
		}
		os.writeBytes(data, 0, totalLength);
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdGetReaderCapabilitiesReply: ");
		builder.append("ReturnCode: ");
		builder.append("0x" + Integer.toHexString(_returnCode));
		builder.append(" ");
		builder.append("AttributeValue: ");
		builder.append("'"+SCardUtils.ByteArrayToHexString(_attributeValue)+"' ");
		return builder.toString();
	}
	
	public byte[] getAttributeValue()
	{
		return _attributeValue;
	}
	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
	}
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	public void setAttributeValue(byte[] value)
	{
		_attributeValue = value;
	}
	public void setResultsByteCountOnly(boolean flag)
	{
		_bResultsByteCountOnly = flag;
	}
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}
}
