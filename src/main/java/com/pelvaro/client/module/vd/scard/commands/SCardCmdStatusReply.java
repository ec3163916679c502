package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/***
 * This class defines the SCardVD Status Reply command.
 * 
 */
public class SCardCmdStatusReply implements SCardCmdExternal {
	
	// For SCardVD header, ReturnCode, ReaderNamesOffset, ReaderNamesByteCount,
	// ReaderCardStateFlag, ProtocolsBitMask, ATROffset, ATRByteCount
	private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 19; 
	
	/* The SCardVD header */
	private SCardVdHeader _header;
	
	/* The return code */
	private int _returnCode;
	
	/* The reader card state flag */
	private int _readerCardStateFlag;
	
	/* The protocols bit mask */
	private int _protocolsBitMask;
	
	/* The reader names */
	private String[] _readerNames;
	
	/* The ATR */
	private byte[] _atr;
	
	/* True indicates the requester asked for the byte counts only */
	private boolean _bResultsByteCountOnly;

	/***
	 * Constructor for the proxy
	 */
	public SCardCmdStatusReply()
	{
		// Empty defaults keep send and toString free of null checks when the setters are never
		// called.
		_readerNames = new String [] { };
		_atr = new byte[] { };
		_bResultsByteCountOnly = false;
	}
	
	public void SetReaderNames(String[] readerNames) {
		_readerNames = readerNames;
	}
	
	/***
	 * Gets the ATR.
	 * 
	 * @return The ATR.
	 */
	public byte[] getAtr()
	{
		return _atr;
	}
	
	/***
	 * Gets the SCardVD Header.
	 * 
	 * @return The SCardVD Header.
	 */
	public SCardVdHeader getHeader() 
	{
	    return _header;
	}
	
	/***
	 * Gets the protocols bit mask.
	 * 
	 * @return The protocols bit mask.
	 */
	public int getProtocolsBitMask()
	{
		return _protocolsBitMask;
	}
	
	/***
	 * Gets the reader card state flag.
	 * 
	 * @return The reader card state flag.
	 */
	public int getReaderCardStateFlag()
	{
		return _readerCardStateFlag;
	}
	
	/***
	 * Gets the reader names.
	 * 
	 * @return The reader names.
	 */
	public String[] getReaderNames()
	{
		return _readerNames;
	}
	
	/***
	 * Gets the results by byte count only (whether to return both the reader name and the ATR or just
	 * the sizes of them).
	 * 
	 * @return True the query for results requested the byte count only, else false.
	 */
	public boolean getResultsByteCountOnly()
	{
		return _bResultsByteCountOnly;
	}
	
	/***
	 * Gets the return code.
	 * 
	 * @return The return code.
	 */
	public int getReturnCode()
	{
		return _returnCode;
	}
	
	/***
	 * Initializes this object.
	 * 
	 * @param header The SCardVD Header.
	 * @param vs The data received from the ICA virtual channel.
	 */
	public void initialize(SCardVdHeader header, VirtualStream vs) throws IOException 
	{
		throw new UnsupportedOperationException();
	}
	
	/***
	 * Serializes the specified VirtualStream.
	 * 
	 * @param vs The VirtualStream to serialize.
	 */
	public void send(VirtualStream vs) throws IOException {
		
		// The base size covers the header plus 4+2+2+4+4+2+1 = 19 bytes of fixed fields; variable
		// data comes after.
		int cmdSize = CMD_BASE_SIZE;
		int offset = 0;
		byte[] byteArray;
		
		// Names are encoded only for a successful result with at least one name; otherwise the
		// empty-names layout below is sent.
		if (_readerNames.length != 0 && _returnCode == 0)
		{
			int readerNamesByteSize = SCardUtils.MultiStringToByteArraySize(_readerNames);
			
			// In count-only mode the names' size is reported but the names themselves are left
			// out.
			if (_bResultsByteCountOnly)
			{
				// Just return the byte count for each.
                byteArray = new byte[(cmdSize + _atr.length)];

                // -104 is 152 as an unsigned byte; the third header byte is 4 whenever only byte
                // counts are requested.
                offset = new SCardVdHeader((short) byteArray.length,
										   (byte) -104,
						                   _bResultsByteCountOnly ? (byte) 4 :
						                   						    (byte) 0
						                  ).serialize(byteArray, offset);

                offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
                offset = ArrayWriter.writeInt2(byteArray, offset, 0x0);  // reader names offset: names not sent

                // The caller learns how big the names buffer would be without receiving it.
                offset = ArrayWriter.writeInt2(byteArray, offset, readerNamesByteSize);
                offset = ArrayWriter.writeInt4(byteArray, offset, _readerCardStateFlag);
                offset = ArrayWriter.writeInt4(byteArray, offset, _protocolsBitMask);

                // With no names in the body, the ATR starts right after the fixed fields.
                offset = ArrayWriter.writeInt2(byteArray, offset, SCardCmdStatusReply.CMD_BASE_SIZE); // ATR offset

                // The ATR length is written in one byte, so it must not exceed 255.
                offset = ArrayWriter.writeByte(byteArray, offset, (byte)_atr.length);

                // The ATR is still sent in full even in count-only mode.
                System.arraycopy(_atr, 0, byteArray, offset, _atr.length);

            }

	        else
	        {
	            // reader names and atr are returned as well
	        	byteArray = new byte[cmdSize + readerNamesByteSize + _atr.length];
	        	
	        	// The full variant always uses flag byte 0.
	        	offset = new SCardVdHeader((short) byteArray.length,
										   (byte) -104,
						                   (byte) 0
						                   ).serialize(byteArray, offset);

	            offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
	            offset = ArrayWriter.writeInt2(byteArray, offset, SCardCmdStatusReply.CMD_BASE_SIZE); // reader names offset
	            
	            offset = ArrayWriter.writeInt2(byteArray, offset, readerNamesByteSize);
	            offset = ArrayWriter.writeInt4(byteArray, offset, _readerCardStateFlag);
	            offset = ArrayWriter.writeInt4(byteArray, offset, _protocolsBitMask);
            
	            // The ATR follows the names; for example a base size of 27 with 10 name bytes puts
	            // it at offset 37.
	            offset = ArrayWriter.writeInt2(byteArray, offset, SCardCmdStatusReply.CMD_BASE_SIZE + readerNamesByteSize); // ATR offset

	            offset = ArrayWriter.writeByte(byteArray, offset, (byte)_atr.length);

	            // This must produce exactly the number of bytes that MultiStringToByteArraySize
	            // reported, or the buffer size and ATR offset no longer match.
	            byte[] multiSzByteArray = SCardUtils.MultiStringToByteArray(_readerNames);
	            System.arraycopy(multiSzByteArray, 0, byteArray, offset, multiSzByteArray.length);
	            offset += multiSzByteArray.length;

	            System.arraycopy(_atr, 0, byteArray, offset, _atr.length);
	        }
		}
		else
		{
            // Used on error or when there are no names: the name count is zero and only the ATR
            // follows the fixed fields.
            byteArray = new byte[cmdSize + _atr.length];
            
            offset = new SCardVdHeader((short) byteArray.length,
									   (byte) -104,
									   _bResultsByteCountOnly ? (byte) 4 :
														        (byte) 0
							         ).serialize(byteArray, offset);

            offset = ArrayWriter.writeInt4(byteArray, offset, _returnCode);
            offset = ArrayWriter.writeInt2(byteArray, offset, 0x0); // reader names offset
            
            offset = ArrayWriter.writeInt2(byteArray, offset, 0x0); // reader names byte count
            offset = ArrayWriter.writeInt4(byteArray, offset, _readerCardStateFlag);
            offset = ArrayWriter.writeInt4(byteArray, offset, _protocolsBitMask);
            
            offset = ArrayWriter.writeInt2(byteArray, offset, SCardCmdStatusReply.CMD_BASE_SIZE); // ATR offset

            offset = ArrayWriter.writeByte(byteArray, offset, (byte)_atr.length);

            System.arraycopy(_atr, 0, byteArray, offset, _atr.length);
		}

		vs.writeBytes(byteArray, 0, byteArray.length);
	}
	
	/***
	 * Sets the ATR.
	 * 
	 * @param atr The ATR.
	 */
	public void setAtr(byte[] atr)
	{
		_atr = atr;
	}
	
	/***
	 * Sets the protocols bit mask.
	 * 
	 * @param protocolsBitMask The protocols bit mask.
	 */
	public void setProtocolsBitMask(int protocolsBitMask)
	{
		_protocolsBitMask = protocolsBitMask;
	}
	
	/***
	 * Sets the reader card state flag.
	 * 
	 * @param readerCardStateFlag The reader card state flag.
	 */
	public void setReaderCardStateFlag(int readerCardStateFlag)
	{
		_readerCardStateFlag = readerCardStateFlag;
	}

	/***
	 * Sets whether only the byte counts are returned.
	 * 
	 * @param resultsByteCountOnly True to return the byte counts only.
	 */
	public void setResultsByteCountOnly(boolean resultsByteCountOnly)
	{
		_bResultsByteCountOnly = resultsByteCountOnly;
	}
	
	/***
	 * Sets the return code.
	 * 
	 * @param returnCode The return code.
	 */
	public void setReturnCode(int returnCode)
	{
		_returnCode = returnCode;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("SCardCmdStatusReply: ");
		sb.append("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
		sb.append("ReaderCardStateFlag: 0x" + Integer.toHexString(_readerCardStateFlag) + " ");
		sb.append("ProtocolsBitMask: 0x" + Integer.toHexString(_protocolsBitMask) + " ");
		
		sb.append("ReaderNames: ");
		for (int i = 0; i < _readerNames.length; i++)
		{
			sb.append("'" + _readerNames[i] + "' ");
		}
		sb.append(" ");
		sb.append("ATR: '" + SCardUtils.ByteArrayToHexString(_atr) + "' ");
		
		return sb.toString();
	}


	/***
	 * The constructor.
	 * 
	 * @param returnCode The return code.
	 * @param readerCardStateFlag The reader card state flag.
	 * @param protocolsBitMask The protocols bit mask.
	 * @param readerNames The reader names.
	 * @param atr The ATR.
	 * @param bResultsByteCountOnly True indicates requestor requested results in terms of byte count, else false.
	 */
	public SCardCmdStatusReply(int returnCode, int readerCardStateFlag,
							   int protocolsBitMask, String[] readerNames, 
							   byte[] atr, boolean bResultsByteCountOnly)
	{
		_returnCode = returnCode;
		_readerCardStateFlag = readerCardStateFlag;
		_protocolsBitMask = protocolsBitMask;
		_readerNames = readerNames;
		_atr = atr;
		_bResultsByteCountOnly = bResultsByteCountOnly;
	}
	
	public int getCmdCode() 
	{
		// Request code 24 plus 128.
		return SCardConstants.CMD_STATUS_REPLY;
	}
}
