/*
 * Parses an inbound request to list readers, optionally limited to a set of reader groups. After
 * the SCard header come a 4-byte context handle, a 2-byte offset and a 2-byte byte count for a
 * multi-string of group names. When the count is positive, initialize skips forward to the offset
 * and decodes the names with SCardUtils.ByteArrayToMultiString. The constructor runs initialize,
 * so the stream must sit just after the header.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdListReadersRequest implements SCardCmdExternal
{	
	/**
	 * Header plus the handle and the two 2-byte fields: the bytes already consumed when the group
	 * data may begin.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4 + 2 + 2;

	private short _oReaderGroupsMultiStr;
	private short _readerGroupsMultiStrByteCount;

	private int _rmContextHandle;
	private String[] _readerGroups							= new String[0];
	
	
	private SCardVdHeader _header;
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{	
		_header = header;

		_rmContextHandle = is.readInt4();

		_oReaderGroupsMultiStr = (short)is.readUInt2();
		_readerGroupsMultiStrByteCount = (short)is.readUInt2();
		if(_readerGroupsMultiStrByteCount > 0)
		{
			// The offset counts from the start of the message, so a value below CMD_BASE_SIZE
			// would point back into fields already read. Such an offset is rejected.
			if(_oReaderGroupsMultiStr < CMD_BASE_SIZE)
			{
				throw new IOException("SCard VC ProtocolError: (_readerGroupsMultiStrByteCount > 0) && (_oReaderGroupsMultiStr < CMD_BASE_SIZE)");
			}
			
			// Example: an offset of CMD_BASE_SIZE+4 with a count of 12 skips 4 bytes, then reads
			// 12 bytes of group names.
			is.skipBytes((short)(_oReaderGroupsMultiStr - CMD_BASE_SIZE));
			
			byte[] readerGroupsMultiStr = new byte[_readerGroupsMultiStrByteCount];
			is.readBytes(readerGroupsMultiStr, 0, readerGroupsMultiStr.length);
			
			_readerGroups = SCardUtils.ByteArrayToMultiString(readerGroupsMultiStr);
		}
		else
		{
			// A zero count yields an empty list and reads nothing more.
			_readerGroups = new String[0];
		}
	}
	public void send(VirtualStream os) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_LIST_READERS_REQUEST;
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdListReadersRequest: ");
		builder.append("RMContextHandle: ");
		builder.append("0x" + Integer.toHexString(_rmContextHandle));
		builder.append(" ");
		for(int i = 0;i < _readerGroups.length;i++)
		{
			builder.append("'"+_readerGroups[i]+"' ");
		}
		return builder.toString();
	}

	/**
	 * @return the{@link #_rmContextHandle}
	 */
	public int getRMContextHandle()
	{
		return _rmContextHandle;
	}
	public String[] getReaderGroups()
	{
		return _readerGroups;
	}
	public SCardCmdListReadersRequest(SCardVdHeader header, VirtualStream is) throws IOException
	{
		initialize(header, is);
	}
}
