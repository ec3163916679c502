/*
 * Fixed 7-byte header of a USB command: a 4-byte byte count, a 1-byte command id and a 2-byte
 * device id, read from a VirtualStream in createFromStream and written back in the same order by
 * serialize.
 */
package com.pelvaro.client.module.vd.usb;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class USBCommandHeader
{
	static public int HEADER_SIZE = 7;

	static public USBCommandHeader createFromStream(VirtualStream vs) throws EOFException
	{
		int m_byteCount = vs.readInt4();
		int m_commandId = vs.readByte();
		// Read as unsigned, so device ids from 0 to 65535 arrive non-negative.
		int m_deviceId  = vs.readUInt2();
		return new USBCommandHeader(m_byteCount, m_commandId, m_deviceId);
	}
	
	private USBCommandHeader( int byteCount, int commandId, int deviceId )
	{
		m_byteCount = byteCount;
		m_commandId = commandId;
		m_deviceId = deviceId;
	}

	/**
	 * Returns the index that ArrayWriter reports after the last field, so a caller can keep
	 * writing the command body from there.
	 */
	public int serialize(byte arr[], int index)
	{
		index = ArrayWriter.writeInt4(arr, index, m_byteCount);
		index = ArrayWriter.writeByte(arr, index, m_commandId);
		index = ArrayWriter.writeInt2(arr, index, m_deviceId);
		return index;
	}

	public int getByteCount()
	{
		return m_byteCount;
	}

	public int getCommandId()
	{
		return m_commandId;
	}

	public int getDeviceId()
	{
		return m_deviceId;
	}

	private int m_byteCount;
	private int m_commandId;
	private int m_deviceId;
}
