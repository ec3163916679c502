package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Each Virtual Driver capability is preceded by a header with indicates the
 * capability id and how large the capability is in bytes including the header
 * itself.
 */
public class VDCapHead extends WireCap
{
private int m_capSize;
private int m_capId;

/**
 * Reads size first, then id, each a 2-byte value; consumes exactly SIZEOF_CAP_HEAD bytes.
 */
public static VDCapHead createFromWire( VirtualStream in )
																  throws EOFException
	{
	VDCapHead head = new VDCapHead();
	head.m_capSize = in.readInt2();
	head.m_capId = in.readInt2();
	return head;
	}
public int getCapId()
	{
	return m_capId;
	}
public int getCapSize()
	{
	return m_capSize;
	}
/**
 * Writes size then id, the same order createFromWire reads, and returns offset + 4.
 */
@Override
public int serialize( byte[] buffer, int offset )
	{
	int pos = offset;
	pos = ArrayWriter.writeInt2( buffer, pos, m_capSize );
	pos = ArrayWriter.writeInt2( buffer, pos, m_capId );
	return pos;
	}
// Constants
public static final int SIZEOF_CAP_HEAD = 4;
@Override
public int getSize()
	{
	// 2 (size) + 2 (cap id) = 4 bytes always
	return SIZEOF_CAP_HEAD;
	}
/**
 * Writes id first, then size, each as two little-endian bytes; bits above 16 are dropped.
 */
public static int getBytes( byte[]buffer, int offset, int size, int capId )
	{

	int pos = offset;
	buffer[pos++] = (byte)capId;
	capId >>= 8;

	buffer[pos++] = (byte)capId;

	buffer[pos++] = (byte)size;
	size >>= 8;

	buffer[pos++] = (byte)size;
	return pos;
	}
/**
 * Writes id then size, the same order as getBytes, and returns offset + 4.
 */
public static int serialize( byte[] buffer, int offset, int size, int capId )
	{
	int pos = offset;
	pos = ArrayWriter.writeInt2( buffer, pos, capId );
	pos = ArrayWriter.writeInt2( buffer, pos, size );
	return pos;
	}
}
