/*
 * Builds the outbound reply to a control request and sends it. The return code and output buffer
 * come from the constructor or the setters, and send places them after a header. A failure code or
 * an empty buffer produces a fixed-size packet that carries no data. When a packet with data is
 * larger than 2043 bytes, the first 2043 bytes go out as an extended command. The remaining bytes
 * then go out in order, as SCardCmdAuxiliaryControlReply fragments on the same stream. Parsing is
 * not available in this direction.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

import app.logging2.Logger2;

public class SCardCmdControlReply implements SCardCmdExternal
{        
	private static final String TAG = "SCardVirtualDriver";

	// Data
	private SCardVdHeader _header;
	private int _returnCode;
	private byte[] _outBuffer = new byte[0];
	
	// Const
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 12;
	
	public SCardVdHeader getHeader() {
		return _header;
	}
	
	public byte[] getOutBuffer() {
		return _outBuffer;
	}
	
	public int getReturnCode() {
		return _returnCode;
	}
	
	public void initialize(SCardVdHeader header, VirtualStream is ) throws IOException 
	{
		// Not supported
		throw new java.lang.UnsupportedOperationException();
	}
		
	public void send(VirtualStream os) throws IOException
	{
		int packetByteCount = CMD_BASE_SIZE;
		byte[] data;
		boolean isExtendedCommand = false;
		
		// A non-zero return code sends no data even when a buffer is set. In that case the data
		// offset, data length and total length are all written as zero.
		if(_returnCode != 0 || _outBuffer.length == 0)
		{
			data = new byte[packetByteCount];		
			
			int offs = 0;

			// Header
			offs = new SCardVdHeader((short)packetByteCount, (byte)SCardConstants.CMD_CONTROL_REPLY, (byte)0).serialize(data, offs);

			offs = ArrayWriter.writeInt4(data, offs, _returnCode);
			offs = ArrayWriter.writeInt2(data, offs, 0);
			offs = ArrayWriter.writeInt2(data, offs, 0);
			offs = ArrayWriter.writeInt4(data, offs, 0);
		}
		else
		{
			// With data, the packet is the fixed part plus the buffer. For example, a 100-byte
			// buffer gives CMD_BASE_SIZE + 100 bytes, which are sent whole.
			packetByteCount += _outBuffer.length;
			data = new byte[packetByteCount];
			
			// Size announced in the header; the first fragment only when extended
			int headerPacketByteCount = packetByteCount;
			
			// 2043 is the largest packet this method sends in one piece. Beyond it, the header
			// announces 2043 and flag 2 marks the command as extended. The data array still holds
			// the whole packet, so the loop below can slice it.
			if(packetByteCount > 2043){
				Logger2.verbose(TAG, "SCardCmdControlReply.send: packet size: " + packetByteCount + " is greater than CTXSCARD_MAX_VD_PACKET_DATA_SIZE: 2043 => fragementation");				
				isExtendedCommand = true;
				headerPacketByteCount = 2043;
			}
			
			int offs = 0;
			
			// Header
			offs = new SCardVdHeader((short)headerPacketByteCount, (byte)SCardConstants.CMD_CONTROL_REPLY, (byte)(isExtendedCommand ? 2 : 0)).serialize(data, offs);
			
			offs = ArrayWriter.writeInt4(data, offs, _returnCode);
			// The data offset is CMD_BASE_SIZE because the buffer is copied directly after the
			// fixed fields.
			offs = ArrayWriter.writeInt2(data, offs, CMD_BASE_SIZE);
			
			if(isExtendedCommand)
			{
				int firstFragmentByteCount;
				// In the extended case the first packet carries 2043 - CMD_BASE_SIZE bytes of
				// data. The total-length field written next tells the receiver how many data bytes
				// all the pieces add up to.
				if(_outBuffer.length > (2043 - CMD_BASE_SIZE)) {
					firstFragmentByteCount = 2043 - CMD_BASE_SIZE;
				} else {
					Logger2.verbose(TAG, "SCardCmdControlReply.send: unexpected: extended CmdControlReply with (_outBuffer.length <= (SCardConstants.MAX_VD_PACKET_DATA_SIZE - CMD_BASE_SIZE)) (!)");
					firstFragmentByteCount = 0;
				}
				offs = ArrayWriter.writeInt2(data, offs, firstFragmentByteCount);
				offs = ArrayWriter.writeInt4(data, offs, _outBuffer.length);
			}
			else
			{
				offs = ArrayWriter.writeInt2(data, offs, _outBuffer.length);
				offs = ArrayWriter.writeInt4(data, offs, _outBuffer.length);
			}
			
			System.arraycopy(_outBuffer, 0, data, offs, _outBuffer.length);
		}
		
		// The path is chosen by packetByteCount, not by the header value, so the array is either
		// written in one call or sliced.
		if (packetByteCount <= 2043) { // nonextended command
			Logger2.debug(TAG, "SCardCmdControlReply.send: sending non extended command packetSize: " + packetByteCount + " Cmd: " + toString());
			os.writeBytes(data, 0, packetByteCount);
		}
		else { // extended command fragmented
			boolean firstlySentPacket = false; 
			int remainingTotalByteCount = packetByteCount;
			int remainingOffset = 0; 

			while (remainingTotalByteCount > 0)
			{ 
				// Each pass takes at most 2043 bytes. The first slice already holds the header
				// built above, so it is written as it is.
				int dataToSendSize = Math.min(remainingTotalByteCount, 2043);
				
				if (!firstlySentPacket) {
					Logger2.debug(TAG, "SCardCmdControlReply.send: sending extended command dataToSendSize: " + dataToSendSize + " Cmd: " + toString());						
					os.writeBytes(data, remainingOffset, dataToSendSize);
					firstlySentPacket = true;				
				} else {
					// Each later slice gets its own header from the auxiliary command, so a slice
					// that would exceed 2043 with that header is shortened by the header size.
					// Example with header size H and 5000 data bytes: the packet is H+5012 bytes,
					// the first slice is 2043, the second is 2043-H, and 2H+926 bytes are left for
					// later slices.
					if ((dataToSendSize + SCardVdHeader.getScardvdHeaderSize()) > 2043) { 
						// The packet size limit includes the auxiliary command header, so leave room for it
						dataToSendSize -= SCardVdHeader.getScardvdHeaderSize();
					}
			
					// This is computed after any shortening, so a slice counts as last only when
					// it takes all the remaining bytes.
					boolean isLastPacket = (remainingTotalByteCount == dataToSendSize);
					byte[] fragData = new byte[dataToSendSize];
			
					System.arraycopy(data, remainingOffset, fragData, 0, dataToSendSize);			
					
					SCardCmdAuxiliaryControlReply cmdAuxiliaryControlReply = new SCardCmdAuxiliaryControlReply(fragData, isLastPacket);						
					Logger2.debug(TAG, "SCardCmdControlReply.send: sending auxiliary command dataToSendSize: " + dataToSendSize + " Cmd: "+ cmdAuxiliaryControlReply.toString());						
					cmdAuxiliaryControlReply.send(os);		
				} 
							
				// The offset and the remaining count move by the bytes actually sent, so the loop
				// stops once every byte of data has been sent.
				remainingTotalByteCount -= dataToSendSize;
				remainingOffset += dataToSendSize;
			}	
		}
	}

	public void setOutBuffer(byte[] outBuffer) {
		_outBuffer = outBuffer;
	}
	
	public void setReturnCode(int returnCode) {
		_returnCode = returnCode;
	}
	
	public String toString()
	{
		String result = "SCardCmdControlReply: ";

		result += "ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ";
		result += "OutBuffer: '" + SCardUtils.ByteArrayToHexString(_outBuffer) + "' ";

		return result;
	}		
	
	public SCardCmdControlReply(
			int returnCode,
			byte[] outBuffer) {
		_returnCode = returnCode;
		_outBuffer = outBuffer;
	}
	
	public SCardCmdControlReply() {
	}
	
	public int getCmdCode() {
		return SCardConstants.CMD_CONTROL_REPLY;
	}
}
