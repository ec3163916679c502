/*
 * Holds the 8-byte I/O protocol record used by transmit commands: a 4-byte protocol value and a
 * 4-byte PCI byte count. It can be filled from a byte array read little-endian, from a stream, or
 * through the setters. serialize writes it back into a packet array at a given offset.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardIoRequest {

  private int _protocol;
  private int _pciByteCount;

  /**
   * getSize always returns this fixed size, whatever the PCI byte count holds, so callers reserve
   * exactly 8 bytes.
   */
  private static final int IO_REQUEST_SIZE = 4+4;

  public SCardIoRequest ()
  {
  }

  public SCardIoRequest (int protocol, int pciByteCount)
  {
      _protocol = protocol;
      _pciByteCount = pciByteCount;
  }

  public SCardIoRequest (byte[] data) throws IOException
  {
    deserialize(data);
  }

  private void deserialize(byte[] data) throws IOException
  {
    // Arrays longer than 8 bytes are accepted and only the first 8 are used, while shorter ones
    // fail. For example, 01 00 00 00 04 00 00 00 gives protocol 1 and count 4.
    if (data.length < getSize())
      throw new IOException("SCardIoRequest.deserialize: data.length < getSize()");

    // Bytes are masked to 0xFF before shifting, so each byte contributes only its own 8 bits to
    // the result.
    _protocol  = (data[0] & 0xFF);
    _protocol |= (data[1] & 0xFF) << 8;
    _protocol |= (data[2] & 0xFF) << 16;
    _protocol |= (data[3] & 0xFF) << 24;

    _pciByteCount  = (data[4] & 0xFF);
    _pciByteCount |= (data[5] & 0xFF) << 8;
    _pciByteCount |= (data[6] & 0xFF) << 16;
    _pciByteCount |= (data[7] & 0xFF) << 24;
  }

  public int getPciByteCount() { return _pciByteCount; }

  public int getProtocol() { return _protocol; }

  public void initializeFromStream(VirtualStream stream) throws IOException
  {
    // Reads the protocol first and then the count, the same order in which serialize writes them.
    _protocol    = stream.readInt4();
    _pciByteCount = stream.readInt4();
  }

  public int getSize() { return IO_REQUEST_SIZE; }

  public int serialize(byte[] data, int offset)
  {
    // Returns the offset just past the 8 bytes written, so calls can be chained, as the reply's
    // send does.
    offset = ArrayWriter.writeInt4(data, offset, _protocol);
    offset = ArrayWriter.writeInt4(data, offset, _pciByteCount);
    return offset;
  }

  public void setPciByteCount(int pciByteCount) {
    _pciByteCount = pciByteCount;
  }

  public void setProtocol(int protocol) {
    _protocol = protocol;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SCardIoRequest: ");
    sb.append("Protocol: ").append("0x").append(Integer.toHexString(_protocol)).append(" ");
    sb.append("PciByteCount: ").append(_pciByteCount).append(" ");

    return sb.toString();
  }

}
