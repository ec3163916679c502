/*
 * Parses an auxiliary control request received from the stream. The caller has already read the
 * header, and the remaining bytes it announces are taken as an opaque payload that getRawData
 * returns. The object is receive-only, so send throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdAuxiliaryControlRequest implements SCardCmdExternal
{
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize();

    public int getCmdCode()
    {
        return SCardConstants.CMD_INTERNAL_AUXILIARY_CONTROL_REQUEST;
    }

    private SCardVdHeader _header;
    private byte[] _rawData;

    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public byte[] getRawData()
    {
        return _rawData;
    }

    /**
     * Reads at once on construction, so the stream must be positioned just past this message's
     * header.
     */
    public SCardCmdAuxiliaryControlRequest(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        _rawData = new byte[0];
        initialize(header, stream);
    }

    public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        _header = header;
        // The byte count includes the header itself, so anything smaller cannot describe a valid
        // message.
        if (_header.getByteCount() < CMD_BASE_SIZE)
            throw new IOException("SCard VC ProtocolError: _header.getByteCount() < CMD_BASE_SIZE");

        // The payload length is byteCount minus the header size, so a count equal to the header
        // size yields an empty payload.
        byte[] data = new byte[_header.getByteCount() - CMD_BASE_SIZE];
        stream.readBytes(data, 0, data.length);
        _rawData = data;
    }

    public void send(VirtualStream stream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        String ret = "";
        ret += "SCardCmdAuxiliaryControlRequest: ";
        ret += ("RawData: '" + SCardUtils.ByteArrayToHexString(_rawData) + "' ");
        return ret;
    }
}
