/*
 * Builds the reply that lists reader groups: a return code and, on success, the group names packed
 * into one multi-string byte block. send sizes the block with
 * SCardUtils.MultiStringToByteArraySize, then writes the SCard header, the return code, a 2-byte
 * offset and a 2-byte length. It then copies in the bytes from SCardUtils.MultiStringToByteArray.
 * With the results-byte-count-only flag set, it sends only the block's size.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReaderGroupsReply implements SCardCmdExternal
{
	/**
	 * Header, 4-byte return code, and the 2-byte offset and 2-byte length of the multi-string. A
	 * full reply places the block right at this offset.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4 + 4;

	private int _returnCode;
	/**
	 * Starts empty, so a reply made with the no-argument constructor sends offset and length 0.
	 */
	private String[] _readerGroups							= new String[0];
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
		return SCardConstants.CMD_LIST_READER_GROUPS_REPLY;
	}

	public SCardCmdListReaderGroupsReply()
	{
	}
	
	public SCardCmdListReaderGroupsReply(	int returnCode,
												String[] readerGroups,
												boolean bResultsByteCountOnly)
	{
		_returnCode = returnCode;
		
		_readerGroups = readerGroups;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	public void send(VirtualStream os) throws IOException
	{
		int totalLength = CMD_BASE_SIZE;
		byte[] data = null;

		byte resultsFlag = 0;
		// Groups are sent only when the list is non-empty and the return code is 0. Otherwise only
		// the fixed fields go out, with offset and length 0, while the flag still follows the
		// count-only setting.
		if(_readerGroups.length != 0 && _returnCode == 0)
		{
			int readerGroupsMultiStrLength = SCardUtils.MultiStringToByteArraySize(	_readerGroups);
							
			if(_bResultsByteCountOnly)
			{
				resultsFlag = 4;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, 0);	// no data offset
				offset = ArrayWriter.writeInt2(data, offset, readerGroupsMultiStrLength);				
			}
			else
			{
				// The buffer is sized from MultiStringToByteArraySize, but the copy uses the
				// length of MultiStringToByteArray's result, so the two helpers must agree.
				// Example: header H and a 20-byte block give totalLength H+28 and an offset field
				// of H+8.
				totalLength += readerGroupsMultiStrLength;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE);
				offset = ArrayWriter.writeInt2(data, offset, readerGroupsMultiStrLength);
				
				byte[] readerGroupBytes = SCardUtils.MultiStringToByteArray(_readerGroups);
				System.arraycopy(readerGroupBytes, 0, data, offset, readerGroupBytes.length);
			}
		}
		else
		{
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
		builder.append("SCardCmdListReaderGroupsReply: ");
		builder.append("ReturnCode: ");
		builder.append("0x" + Integer.toHexString(_returnCode));
		builder.append(" ");
		for(int i = 0;i < _readerGroups.length;i++)
		{
			builder.append("'"+_readerGroups[i]+"' ");
		}
		return builder.toString();
	}

	public String[] getReaderGroups()
	{
		return _readerGroups;
	}
	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
	}
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	public void SetReaderGroups(String[] value)
	{
		_readerGroups = value;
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
