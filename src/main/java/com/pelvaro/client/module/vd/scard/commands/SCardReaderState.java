/*
 * Describes one smart-card reader's state as a state bit mask, a reader name and the card's ATR
 * bytes. It writes them as a self-describing record: a 16-byte fixed part of sizes and offsets,
 * then the encoded name, then the ATR. getSize gives the exact number of bytes serialize writes,
 * so the caller can size the target array first.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardUtils;

public class SCardReaderState {

  private int _readerStateBitMask;
  private String _readerName = "";
  private byte[]  _atr = new byte[0];

  private static final int BASE_SIZE = 16;

  public SCardReaderState()
  {
  }

  public SCardReaderState(int readerStateBitMask, String readerName, byte[] atr)
  {
    _readerStateBitMask = readerStateBitMask;
    _readerName = readerName;
    _atr = atr;
  }

  public int getSize() {
    // For example, a name that encodes to 10 bytes and a 4-byte ATR give 16 + 4 + 10 = 30.
    return BASE_SIZE + 1 * _atr.length + SCardUtils.StringToByteArraySize(_readerName);
  }

  public int serialize(byte[] data, int offset) {

    short readerNameByteArraySize = (short)SCardUtils.StringToByteArraySize(_readerName);
    short atrLength = (short)_atr.length;

    offset = ArrayWriter.writeInt2(data, offset, getSize()); // cbReaderState, Size of this ReaderState structure
    // Offsets count from the start of this record. The name therefore sits right after the 16-byte
    // fixed part and the ATR right after the name, so a 10-byte name gives oATR 26.
    offset = ArrayWriter.writeInt2(data, offset, BASE_SIZE); // oReaderName
    offset = ArrayWriter.writeInt2(data, offset, readerNameByteArraySize); // cchReaderName
    offset = ArrayWriter.writeInt2(data, offset, BASE_SIZE + readerNameByteArraySize); // oATR
    offset = ArrayWriter.writeInt2(data, offset, atrLength); // cbATR
    // Two padding bytes bring the fixed part to 16 bytes, with dwCurrentState at offset 12.
    offset = ArrayWriter.writeByte(data, offset, (byte)0); // padding
    offset = ArrayWriter.writeByte(data, offset, (byte)0); // padding
    offset = ArrayWriter.writeInt4(data, offset, _readerStateBitMask);// dwCurrentState

    byte[] readerNameByteArray = SCardUtils.StringToByteArray(_readerName);

    // This copies exactly the size from StringToByteArraySize, so that size and the length of the
    // array from StringToByteArray must match.
    System.arraycopy(readerNameByteArray, 0, data, offset, readerNameByteArraySize);
    offset += readerNameByteArraySize;

    System.arraycopy(_atr, 0, data, offset, atrLength);
    offset += atrLength;

    // When the offset passed in is the start of the record, the returned offset equals that offset
    // plus getSize().
    return offset;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SCardReaderState: ");
    sb.append("ReaderStateBitMask: ").append("0x").append(Integer.toHexString(_readerStateBitMask)).append(" ");
    sb.append("ReaderName: '").append(_readerName).append("' ");
    sb.append("ATR: '").append(SCardUtils.ByteArrayToHexString(_atr)).append("' ");

    return sb.toString();
  }

}
