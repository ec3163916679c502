/*
 * Reads a smart-card transmit request from the virtual stream: a context handle, offsets and byte
 * counts, an optional send PCI record and the bytes to send. The constructor runs initialize,
 * which reads the fixed fields that follow a VD header the caller has already read. It then skips
 * forward to each variable part by its offset, and rejects any offset that points back into data
 * already read. appendAuxiliaryCmdRawData adds more bytes to the end of the send buffer. The class
 * only receives, so send always throws.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdTransmitRequest implements SCardCmdExternal{
  private SCardVdHeader _header;
  private int            _scContextHandle;
  private short          _oSendPciBuffer;
  private short          _sendPciBufferByteCount;
  private short          _oSendBuffer;
  private short          _sendBufferByteCount;
  private short          _recvPciBufferByteCount;
  private int            _recvBufferByteCount;
  private int            _sendBufferTotalByteCount;

  private SCardIoRequest _ioSendPci = new SCardIoRequest();
  private byte[]         _sendBuffer = new byte[0];

  /**
   * This is the fixed part: the header, the 4-byte context handle, five 2-byte fields plus 2
   * padding bytes, and two 4-byte counts. Offsets in the request count from the start of the
   * header, so after the fixed fields the stream stands at offset H + 24.
   */
  private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 6*2 + 3*4 ;

  /**
   * reads SCardCmdTransmitRequest from stream
   */
  public SCardCmdTransmitRequest(SCardVdHeader header, VirtualStream stream) throws IOException
  {
    // The caller must already have read the header, leaving the stream at the first byte after it.
    initialize(header, stream);
  }

  public void appendAuxiliaryCmdRawData(byte[] auxiliaryCmdRawData)
  {
    // Each call copies both arrays into a new one, so chunks end up in the order the calls are
    // made. For example, a 10-byte buffer plus 5 appended bytes gives 15 bytes.
    byte[] newSendBuffer = new byte[_sendBuffer.length + auxiliaryCmdRawData.length];

    System.arraycopy(_sendBuffer, 0, newSendBuffer, 0, _sendBuffer.length);
    System.arraycopy(auxiliaryCmdRawData, 0, newSendBuffer, _sendBuffer.length, auxiliaryCmdRawData.length);

    _sendBuffer = newSendBuffer;
  }

  @Override
  public SCardVdHeader getHeader()
  {
    return _header;
  }

  public SCardIoRequest getIoSendPci() { return _ioSendPci; }

  public int getRecvBufferByteCount() { return _recvBufferByteCount; }

  public short getRecvPciBufferByteCount() { return _recvPciBufferByteCount; }

  public int getSCContextHandle() { return _scContextHandle; }

  public byte[] getSendBuffer() { return _sendBuffer; }

  public int getSendBufferTotalByteCount() { return _sendBufferTotalByteCount; }

  @Override
  public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
  {
    _header      = header;
    _scContextHandle          = stream.readInt4();
    _oSendPciBuffer           = (short)stream.readInt2();
    _sendPciBufferByteCount   = (short)stream.readInt2();
    _oSendBuffer              = (short)stream.readInt2();
    _sendBufferByteCount      = (short)stream.readInt2();
    _recvPciBufferByteCount   = (short)stream.readInt2();
    stream.skipBytes(2); // skip padding
    _recvBufferByteCount      = stream.readInt4();
    _sendBufferTotalByteCount = stream.readInt4();

    // A PCI record may not start inside the fixed part. Any gap before it is skipped; for example,
    // an offset of H + 28 skips 4 bytes.
    if (_sendPciBufferByteCount > 0)
    {
      if (_oSendPciBuffer < CMD_BASE_SIZE)
        throw new IOException("SCard VC ProtocolError: (_sendPicBufferByteCount > 0) && (_oSendPciBuffer < CMD_BASE_SIZE)");
      else
        stream.skipBytes((short)(_oSendPciBuffer - CMD_BASE_SIZE));

      byte[] ioSendPciBuffer = new byte[_sendPciBufferByteCount];
      stream.readBytes(ioSendPciBuffer, 0 , _sendPciBufferByteCount);

      // Only the first 8 bytes of the PCI buffer are decoded, and any longer tail is read and then
      // dropped.
      _ioSendPci = new SCardIoRequest(ioSendPciBuffer);
    } else
      _ioSendPci = new SCardIoRequest();

    if (_sendBufferByteCount > 0)
    {
      // The send buffer may not start before the end of the PCI record, taken as CMD_BASE_SIZE
      // plus the PCI byte count.
      if (_oSendBuffer < CMD_BASE_SIZE + _sendPciBufferByteCount)
        throw new IOException("SCard VC ProtocolError: (_sendBufferByteCount > 0) && (_oSendBuffer < (CMD_BASE_SIZE + _sendPciBufferByteCount))");
      else
        stream.skipBytes((short)(_oSendBuffer - (CMD_BASE_SIZE + _sendPciBufferByteCount)));

      byte[] sendBuffer = new byte[_sendBufferByteCount];
      // Only _sendBufferByteCount bytes are read from this packet. _sendBufferTotalByteCount is
      // kept exactly as read and is not checked against this count.
      stream.readBytes(sendBuffer, 0 , _sendBufferByteCount);

      _sendBuffer = sendBuffer;
    } else
      _sendBuffer = new byte[0];
  }

  @Override
  public void send(VirtualStream stream) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("SCardCmdTransmitRequest: ");
    sb.append("SCContextHandle: ").append("0x").append(Integer.toHexString(_scContextHandle)).append(" ");
    sb.append("IoSendPci: ").append(_ioSendPci.toString());
    sb.append("SendBuffer: '").append(SCardUtils.ByteArrayToHexString(_sendBuffer)).append("' ");
    sb.append("RecvPciBufferByteCount: ").append((int)_recvPciBufferByteCount).append(" ");
    sb.append("RecvBufferByteCount: ").append(_recvBufferByteCount).append(" ");
    sb.append("SendBufferTotalByteCount: ").append(_sendBufferTotalByteCount).append(" ");

    return sb.toString();
  }

  @Override
  public int getCmdCode() {
      return SCardConstants.CMD_TRANSMIT_REQUEST;
  }
}
