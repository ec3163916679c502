/*
 * Builds the reply that lists readers: a return code and, on success, the reader names packed into
 * one multi-string byte block. send measures the block with SCardUtils.MultiStringToByteArraySize,
 * writes the SCard header, return code, block offset and block length, then appends the bytes from
 * SCardUtils.MultiStringToByteArray. When the results-byte-count-only flag is set, only the length
 * is reported and no names are sent.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReadersReply implements SCardCmdExternal
{
	/**
	 * Header plus the 4-byte return code and two 2-byte fields. The names, when sent, begin right
	 * after these fixed fields.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4 + 4;

	private int _returnCode;
	/**
	 * Defaults to an empty array, so the no-argument constructor yields a reply with offset and
	 * length both 0.
	 */
	private String[] _readers							= new String[0];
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
		return SCardConstants.CMD_LIST_READERS_REPLY;
	}

	public SCardCmdListReadersReply()
	{
	}
	
	public SCardCmdListReadersReply( int returnCode,
												String[] readers,
												boolean bResultsByteCountOnly)
	{
		_returnCode = returnCode;
		
		_readers = readers;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	public void send(VirtualStream os) throws IOException
	{
		int totalLength = CMD_BASE_SIZE;
		byte[] data = null;

		byte resultsFlag = 0;
		// Names are included only for a non-empty list and a return code of 0. Every other case
		// writes zero offset and length, keeping flag 4 if count-only was requested.
		if(_readers.length != 0 && _returnCode == 0)
		{
			int ReadersMultiStrLength = SCardUtils.MultiStringToByteArraySize(	_readers);
							
			if(_bResultsByteCountOnly)
			{
				resultsFlag = 4;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, 0);	// no data offset
				offset = ArrayWriter.writeInt2(data, offset, ReadersMultiStrLength);				
			}
			else
			{
				// The buffer size comes from MultiStringToByteArraySize, but the copy length comes
				// from MultiStringToByteArray, so both must yield the same count. Example: header
				// H and 30 bytes of names give totalLength H+38 and an offset of H+8.
				totalLength += ReadersMultiStrLength;
				data = new byte[totalLength];
				int offset = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), resultsFlag).serialize(data, 0);
				offset = ArrayWriter.writeInt4(data, offset, _returnCode);
				offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE);
				offset = ArrayWriter.writeInt2(data, offset, ReadersMultiStrLength);
				
				byte[] readerBytes = SCardUtils.MultiStringToByteArray(_readers);
				System.arraycopy(readerBytes, 0, data, offset, readerBytes.length);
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
		builder.append("SCardCmdListReadersReply: ");
		builder.append("ReturnCode: ");
		builder.append("0x" + Integer.toHexString(_returnCode));
		builder.append(" ");
		for(int i = 0;i < _readers.length;i++)
		{
			builder.append("'"+_readers[i]+"' ");
		}
		return builder.toString();
	}

	public String[] getReaders()
	{
		return _readers;
	}
	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
	}
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	public void SetReaders(String[] value)
	{
		_readers = value;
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
