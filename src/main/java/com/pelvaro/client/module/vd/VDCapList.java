package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Each Virtual Driver has a capability list which identifies how many
 * capabilities it has and what offset it's capabilities begin at.
 *
 */
public class VDCapList extends WireCap
{
private int m_nCapBlocks;
private int m_oCapBlocks;

/**
 * Reads the offset first, then the block count, each a 2-byte value.
 */
public static VDCapList createFromWire( VirtualStream in )
																	throws EOFException
	{
	VDCapList list = new VDCapList();
	list.m_oCapBlocks = in.readInt2();
	list.m_nCapBlocks = in.readInt2();
	return list;
	}
/**
 * The blocks start right after this 4-byte list, so the offset is always SIZEOF_CAP_LIST.
 */
public VDCapList( int nCapBlocks )
	{
	m_oCapBlocks = SIZEOF_CAP_LIST;
	m_nCapBlocks = nCapBlocks;
	}
public int getNCapBlocks()
	{
	return m_nCapBlocks;
	}
public int getOCapBlocks()
	{
	return m_oCapBlocks;
	}

/**
 * Writes offset then count, matching createFromWire, and returns offset + 4.
 */
@Override
public int serialize( byte[] buffer, int offset )
	{
	int pos = offset;

	pos = ArrayWriter.writeInt2( buffer, pos, m_oCapBlocks );
	pos = ArrayWriter.writeInt2( buffer, pos, m_nCapBlocks );

	return pos;
	}
// Constants
public static final int SIZEOF_CAP_LIST = 4;
/**
 * Used only by createFromWire, which fills both fields from the stream.
 */
private VDCapList()
	{
	}
/**
 * get the size of the cap object.
 */
@Override
public int getSize()
	{
	// nCapBlocks (2) + oCapBlocks (2) = 4 bytes always
	return SIZEOF_CAP_LIST;
	}
}
