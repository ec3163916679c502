/*
 * Builds and sends a readers-status message: the SCard header, a 2-byte offset, a 1-byte block
 * count and a padding byte, then one serialized block per reader state. send first sums each
 * state's getSize() to size the buffer. It then writes the fixed fields and has each state
 * serialize itself in vector order.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;
import java.util.Vector;

public class SCardCmdReadersStatus implements SCardCmdExternal
{
	/**
	 * Header plus the four bytes of offset, count and padding; the first state block starts here.
	 */
	private final static int CMD_BASE_SIZE						= SCardVdHeader.getScardvdHeaderSize() + 4; 
	
	private SCardVdHeader _header;
	public SCardVdHeader getHeader()
	{
		return _header;
	}
	public int getCmdCode()
	{
		return SCardConstants.CMD_READERS_STATUS;
	}
	public void initialize(SCardVdHeader header, VirtualStream is) throws IOException
	{
		throw new UnsupportedOperationException();
	}
	public void send(VirtualStream os) throws IOException
	{
		int totalLength = CMD_BASE_SIZE;
		// Each state's getSize() must equal the bytes its serialize writes, because the buffer is
		// sized by one and filled by the other. Example: two 20-byte states give a totalLength of
		// CMD_BASE_SIZE+40.
		for (int i=0; i<_readerStates.size(); i++)
		{			
			totalLength += _readerStates.elementAt(i).getSize();
		}
		byte[] data = new byte[totalLength];
		
		SCardVdHeader header = new SCardVdHeader((short)totalLength, (byte)getCmdCode(), (byte)0);
		
		int offset = header.serialize(data, 0);
		// offset of the reader state blocks, their count and a zero padding byte
		offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE);
		offset = ArrayWriter.writeByte(data, offset, _readerStates.size());
		offset = ArrayWriter.writeByte(data, offset, 0);
		for (int i=0; i<_readerStates.size(); i++)
		{			
			offset = _readerStates.elementAt(i).serialize(data, offset);
		}
		
		os.writeBytes(data, 0, totalLength);
	}
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("SCardCmdReadersState: ");
		builder.append("ReaderStateBlocksCount: "+_readerStates.size()+" ");
		for (int i=0; i<_readerStates.size(); i++)
		{
			builder.append(_readerStates.elementAt(i).toString());
		}
		return builder.toString();
	}

	/**
	 * Defaults to an empty vector, so the no-argument constructor sends zero blocks and
	 * totalLength equals CMD_BASE_SIZE.
	 */
	private Vector<SCardReaderState> _readerStates						= new Vector<SCardReaderState>();
	public SCardCmdReadersStatus()
	{
		
	}
	public SCardCmdReadersStatus(Vector<SCardReaderState> readerStates)
	{
		_readerStates = readerStates;
	}
}
