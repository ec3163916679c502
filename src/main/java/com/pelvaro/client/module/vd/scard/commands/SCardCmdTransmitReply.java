/*
 * Builds and writes the reply to a smart-card transmit request: a return code, an I/O protocol
 * record and the card's response bytes, placed after the VD header as a fixed block of offsets and
 * counts. The constructor or the setters fill the fields, and then send builds the whole packet in
 * one array. If the packet fits in 2043 bytes it is written as is. Otherwise the first 2043 bytes
 * go out as an extended packet and each later slice is sent through
 * SCardCmdAuxiliaryTransmitReply. Reading a reply is not supported, because initialize always
 * throws.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

import app.logging2.Logger2;

public class SCardCmdTransmitReply implements SCardCmdExternal
{
    private static final String      TAG           = "SCardVirtualDriver";
    private SCardVdHeader            _header;
    private SCardIoRequest           _ioRecvPci    = new SCardIoRequest();
    private byte[]                   _recvBuffer   = new byte[0];
    private int                      _returnCode;

    /**
     * The 16 bytes after the header hold the 4-byte return code, four 2-byte offset and count
     * fields, and the 4-byte total count. The offsets written in send count from the start of the
     * header.
     */
    private static final int         CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4 + 12;

    /**
     * The PCI record and the buffer are kept by reference, so later changes to the caller's array
     * show up in what send writes.
     */
    public SCardCmdTransmitReply(int returnCode, SCardIoRequest ioRecvPci, byte[] recvBuffer)
    {
        _returnCode = returnCode;
        _ioRecvPci  = ioRecvPci;
        _recvBuffer = recvBuffer;
    }

    public SCardCmdTransmitReply()
    {
    }


    @Override
    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public SCardIoRequest getIoRecvPci() { return _ioRecvPci; }

    public byte[] getRecvBuffer() { return _recvBuffer; }

    public int getReturnCode() { return _returnCode; }

    @Override
    public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        // Replies are only built here and sent, so nothing is ever read into this class from a
        // stream.
        throw new UnsupportedOperationException();
    }


    /**
     * Sends this reply; a packet larger than the maximum VD packet data size (2043)
     * is split into a first extended packet followed by auxiliary commands.
     */
    @Override
    public void send(VirtualStream stream) throws IOException {

        int packetSize = CMD_BASE_SIZE;
        byte[] data;
        // Response bytes are sent only when the return code is 0 and the buffer is non-empty. A
        // non-zero return code sends just the PCI record and drops any bytes in the buffer.
        if (_returnCode == 0 && _recvBuffer.length != 0) {

            packetSize += _ioRecvPci.getSize() + _recvBuffer.length;

            int offset = 0;
            data = new byte[packetSize];

            // Above 2043 bytes the header gives 2043 as its data size and flag 2 marks the reply
            // as fragmented. For example, a 3000-byte response with header size H gives H + 16 + 8
            // + 3000 = H + 3024 bytes in all.
            boolean extended = packetSize > 2043;
            int dataSize = packetSize;
            if (extended) {
                Logger2.verbose(TAG, "SCardCmdTransmitReply.send: packet size: " + packetSize + " is greater than CTXSCARD_MAX_VD_PACKET_DATA_SIZE: 2043 => fragementation");
                dataSize = 2043;
            }

            SCardVdHeader header = new SCardVdHeader((short)dataSize, (byte)SCardConstants.CMD_TRANSMIT_REPLY, extended ? (byte)2 : (byte)0);

            offset = header.serialize(data, offset);
            offset = ArrayWriter.writeInt4(data, offset, _returnCode);
            offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE); // oIoRecvPci
            offset = ArrayWriter.writeInt2(data, offset, _ioRecvPci.getSize()); // iIoRecvPci
            offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE + _ioRecvPci.getSize());// oRecvBuffer

            if (extended) { // fragmentation

                int dataLenLeftBeingSent = _recvBuffer.length;
                int dataToSendSize; // current data being sent in this putstream call
                // cbRecvBuffer counts only the response bytes that fit in the first 2043-byte
                // packet after the fixed block and the 8-byte PCI record. For 3000 bytes that is
                // 2043 − (H + 24) = 2019 − H, while cbTotalRecvBuffer still carries 3000.
                if (dataLenLeftBeingSent > (2043 - (CMD_BASE_SIZE + _ioRecvPci.getSize()))) {
                    dataToSendSize = 2043 - (CMD_BASE_SIZE + _ioRecvPci.getSize());
                } else {
                    Logger2.verbose(TAG, "SCardCmdTransmitReply.send: unexpected: extended CmdTransmitReply with (_recvBuffer.length <= (SCardConstants.MAX_VD_PACKET_DATA_SIZE - (CMD_BASE_SIZE + _ioRecvPci.getSize()))) (!)");
                    dataToSendSize = 0;
                }
                offset = ArrayWriter.writeInt2(data, offset, dataToSendSize);// cbRecvBuffer
                offset = ArrayWriter.writeInt4(data, offset, _recvBuffer.length); // cbTotalRecvBuffer

            } else {
                offset = ArrayWriter.writeInt2(data, offset, _recvBuffer.length);// cbRecvBuffer
                offset = ArrayWriter.writeInt4(data, offset, _recvBuffer.length);// cbTotalRecvBuffer
            }

            offset = _ioRecvPci.serialize(data, offset);
            // The whole buffer is copied even when the reply is fragmented, because the send loop
            // below takes its slices from this one array.
            System.arraycopy(_recvBuffer,0, data, offset,_recvBuffer.length);

        } else { // no receive buffer

            packetSize += _ioRecvPci.getSize();

            int offset = 0;
            data = new byte[packetSize];

            SCardVdHeader header = new SCardVdHeader((short)packetSize, (byte)SCardConstants.CMD_TRANSMIT_REPLY, (byte)0);

            offset = header.serialize(data, offset);
            offset = ArrayWriter.writeInt4(data, offset, _returnCode);
            offset = ArrayWriter.writeInt2(data, offset, CMD_BASE_SIZE); // oIoRecvPci
            offset = ArrayWriter.writeInt2(data, offset, _ioRecvPci.getSize()); // iIoRecvPci
            // A zero offset and zero counts tell the peer that no response bytes follow the PCI
            // record.
            offset = ArrayWriter.writeInt2(data, offset, 0);// oRecvBuffer
            offset = ArrayWriter.writeInt2(data, offset, 0);// cbRecvBuffer
            offset = ArrayWriter.writeInt4(data, offset, 0); // cbTotalRecvBuffer
            offset = _ioRecvPci.serialize(data, offset);
        }

        // data send!
        if (packetSize <= 2043) {
            Logger2.debug(TAG, "SCardCmdTransmitReply.send: sending non extended command packetSize: " + packetSize + " Cmd: " + toString());

            stream.writeBytes(data, 0, packetSize);
        } else {

            // The first slice is written raw because it already starts with the extended header.
            // Each later slice gets its own auxiliary command, and offset tracks the first byte of
            // data not yet sent.
            int dataLenLeftToSend = packetSize;
            boolean cchanDataSent = false;
            int offset = 0;
            while (dataLenLeftToSend > 0) {
                int dataToSendSize = Math.min(dataLenLeftToSend, 2043);

                if (!cchanDataSent) {
                    Logger2.debug(TAG, "SCardCmdTransmitReply.send: sending extended command dataToSendSize: " + dataToSendSize + " Cmd: " + toString());

                    stream.writeBytes(data, 0, dataToSendSize);
                    cchanDataSent = true;
                } else {
                    // Each auxiliary command adds its own header, so a slice is cut by the header
                    // size to keep header plus slice within 2043. For example, with 3000 bytes
                    // left the slice is 2043 − H bytes, and the rest carries over to the next
                    // pass.
                    if (SCardVdHeader.getScardvdHeaderSize() + dataToSendSize > 2043) {
                        dataToSendSize = dataToSendSize - SCardVdHeader.getScardvdHeaderSize();
                    }

                    // Only the slice that uses up all remaining bytes is flagged as the last
                    // auxiliary command.
                    boolean lastCmdAux = dataLenLeftToSend == dataToSendSize;
                    byte[] dataToSend = new byte[dataToSendSize];
                    System.arraycopy(data, offset, dataToSend, 0, dataToSendSize);
                    SCardCmdAuxiliaryTransmitReply auxCmd = new SCardCmdAuxiliaryTransmitReply(dataToSend, lastCmdAux);

                    Logger2.debug(TAG, "SCardCmdTransmitReply.send: sending auxiliary command dataToSendSize: " + dataToSendSize + " Cmd: " + auxCmd.toString());

                    auxCmd.send(stream);
                }

                dataLenLeftToSend -= dataToSendSize;
                offset += dataToSendSize;
            }
        }
    }

    public void setIoRecvPci(SCardIoRequest ioRecvPci) {
        _ioRecvPci = ioRecvPci;
    }

    public void setRecvBuffer(byte[] recvBuffer) {
        _recvBuffer = recvBuffer;
    }

    public void setReturnCode(int returnCode) {
        _returnCode = returnCode;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("SCardCmdTransmitReply: ");
        sb.append("ReturnCode: 0x").append(Integer.toHexString(_returnCode)).append(" ");
        sb.append("IoRecvPci: ").append(_ioRecvPci.toString());
        sb.append("RecvBuffer: '").append(SCardUtils.ByteArrayToHexString(_recvBuffer)).append("' ");

        return sb.toString();
    }

    @Override
    public int getCmdCode() {
        return SCardConstants.CMD_TRANSMIT_REPLY;
    }
}
