/*
 * Holds the header that starts each packet: a byte count, a command byte and a flags byte.
 * createFromStream reads these fields in that order, and both serialize methods write them in the
 * same order, returning the offset after the last field. The header size is a static value that
 * any caller can change.
 */
package com.pelvaro.client.module.vd.scard;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * The fixed header for all SCARDVD packets.
 */
public class SCardVdHeader
{
	/**
	 * This is static and mutable, so setScardvdHeaderSize changes the size all callers see, but it
	 * does not change what serialize writes.
	 */
	private static int SCARDVD_HEADER_SIZE = 4;

	/**
	 * Byte count field of the header.
	 */
	private short _byteCount;

	/**
	 * SCARDVD command identifier.
	 */
	private byte _command;

	/**
	 * Flags bit mask of the header.
	 */
	private byte _flagsBitMask;

	public SCardVdHeader(short byteCount, byte command, byte flagsBitMask)
	{
		_byteCount = byteCount;
		_command = command;
		_flagsBitMask = flagsBitMask;
	}

	public static SCardVdHeader createFromStream(VirtualStream vs) throws EOFException
	{
		// Java evaluates the arguments left to right, so the reads follow field order; the cast to
		// short makes counts above 32767 negative, for example 40000 becomes -25536.
		return new SCardVdHeader((short)vs.readUInt2(), (byte)vs.readUInt1(),
				(byte)vs.readUInt1());
	}

	public static int getScardvdHeaderSize()
	{
		return SCARDVD_HEADER_SIZE;
	}

	public static void setScardvdHeaderSize(int value)
	{
		SCARDVD_HEADER_SIZE = value;
	}

	public void forceOverrideCommand(byte cmd)
	{
		_command = cmd;
	}

	public void forceOverrideFlagsBitMask(byte flagsBitMask)
	{
		_flagsBitMask = flagsBitMask;
	}

	public short getByteCount()
	{
		return _byteCount;
	}

	public byte getCommand()
	{
		return _command;
	}

	public byte getFlagsBitMask()
	{
		return _flagsBitMask;
	}

	public int serialize(byte[] buf, int offset)
	{
		// Returns the offset after the flags byte, so a caller can write the packet body next.
		offset = ArrayWriter.writeInt2(buf, offset, _byteCount);
		offset = ArrayWriter.writeByte(buf, offset, _command);
		offset = ArrayWriter.writeByte(buf, offset, _flagsBitMask);

		return offset;
	}

	@Override
	public String toString()
	{
		// toHexString sign-extends a negative byte, so a command of 0x80 prints as ffffff80.
		return "SCARDVD_HEADER: ByteCount: " + _byteCount + " Command: 0x"
				+ Integer.toHexString(_command) + " FlagsBitMask: 0x"
				+ Integer.toHexString(_flagsBitMask);
	}

	/**
	 * Writes the same layout as the instance method, with no header object needed.
	 */
	public static int serialize(byte[] buf, int offset, short byteCount, byte command,
			byte flagsBitMask)
	{
		offset = ArrayWriter.writeInt2(buf, offset, byteCount);
		offset = ArrayWriter.writeByte(buf, offset, command);
		offset = ArrayWriter.writeByte(buf, offset, flagsBitMask);

		return offset;
	}
}
