package com.pelvaro.client.module.vd;

/**
 * Write methods that handle the appending of multibyte values in a byte array,
 * fixing the endianness to little endian. Different operations depending on
 * the primitive type.
 * 
 * All data is cast to a byte inside the method, leaving the caller unsure if
 * the data will be truncated or not.
 */
public class ArrayWriter
{
/**
 * Each writer stores at offset and returns the offset just past the last byte written, so calls
 * can be chained.
 */
public static int writeByte( byte[] a, int offset, byte b )
	{
	byte[] block = a;
	block[offset++]=b;
	return offset;
	}
/**
 * Only the low 8 bits of b are kept; 0x1FF is stored as 0xFF.
 */
public static int writeByte( byte[] a, int offset, int b )
	{
	byte[] block = a;
	block[offset++]=(byte)(b);
	return offset;
	}
/**
 * Low byte first: 0x1234 at offset 0 gives a[0]=0x34, a[1]=0x12; bits above 16 are dropped.
 */
public static int writeInt2( byte[] a, int offset, int i )
	{
	byte[] block = a;
	block[offset++]=(byte)(i);
	block[offset++]=(byte)(i>>8);
	return offset;
	}
/**
 * Writes four bytes, least significant first, and returns offset + 4.
 */
public static int writeInt4( byte[] a, int offset, int i )
	{
	byte[] block = a;
	block[offset++]=(byte)(i);
	block[offset++]=(byte)(i>>8);
	block[offset++]=(byte)(i>>16);
	block[offset++]=(byte)(i>>24);
	return offset;
	}
/**
 * Writes eight bytes, least significant first, and returns offset + 8.
 */
public static int writeLong8( byte[] a, int offset, long l )
	{
	byte[] block = a;
	block[offset++]=(byte)(l);
	block[offset++]=(byte)(l>>8);
	block[offset++]=(byte)(l>>16);
	block[offset++]=(byte)(l>>24);
	block[offset++]=(byte)(l>>32);
	block[offset++]=(byte)(l>>40);
	block[offset++]=(byte)(l>>48);
	block[offset++]=(byte)(l>>56);
	return offset;
	}
}
