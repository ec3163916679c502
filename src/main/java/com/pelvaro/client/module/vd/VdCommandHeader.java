/*
 * Models the 6-byte header that starts each virtual stream command: a byte count, a command id and
 * a transaction id, each 2 bytes and in that order. createFromStream reads the fields in this
 * order, and both serialize methods write them in the same order as little-endian 2-byte values,
 * keeping reading and writing in step.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
* All commands coming in or going out of the Virtual stream
* have a VdCommandHeader at the beginning.
*/
public class VdCommandHeader
{
	private int m_byteCount; 
	private int m_commandId;  
	private int m_transactionId;
	
	public static VdCommandHeader createFromStream(VirtualStream stream ) throws EOFException{
		int byteCount = 		stream.readInt2();
		int commandId = 		stream.readInt2();
		int transactionId = 	stream.readInt2();
		return new VdCommandHeader(byteCount, commandId, transactionId);
	}
	private VdCommandHeader( int byteCount, int commandId, int transactionId ){
		m_byteCount = byteCount;
		m_commandId = commandId;
		m_transactionId = transactionId;
	}
	public int getByteCount(){
		return m_byteCount;
	}
	public int getCommandId()
		{
		return m_commandId;
		}
	public int getTransactionId(){
		return m_transactionId;
	}
	public int serialize( byte[] buffer, int offset ){
		int pos = offset;
		pos = ArrayWriter.writeInt2(buffer, pos, m_byteCount);
		pos = ArrayWriter.writeInt2(buffer, pos, m_commandId);
		pos = ArrayWriter.writeInt2(buffer, pos, m_transactionId);
		return pos;
	}
	/**
	 * Writes the same layout from plain values without building a header and returns offset + 6; a
	 * value above 65535 keeps only its low 16 bits.
	 */
	public static int serialize(byte[] buffer, int offset, int length, int commandID, int transactionID){
		int pos = offset;
		pos = ArrayWriter.writeInt2(buffer, pos, length);
		pos = ArrayWriter.writeInt2(buffer, pos, commandID);
		pos = ArrayWriter.writeInt2(buffer, pos, transactionID);
		return pos;
	}
	/**
	 * Three 2-byte fields, 2 + 2 + 2 = 6 bytes, matching what either serialize method writes.
	 */
	public final static int HEADER_SIZE = 6;
}
