/*
 * Builds and sends the reply to an auxiliary control request: a header carrying CMD_CONTROL_REPLY,
 * the total byte count and a flag byte, followed by the opaque reply bytes given to the
 * constructor. Instances are only created locally and written with send. initialize refuses to
 * parse one from a stream, and _header is never assigned, so getHeader returns null.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardUtils;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdAuxiliaryControlReply implements SCardCmdExternal
{
    /**
     * The header alone, since the reply has no fixed fields beyond it; the payload length is added
     * in send.
     */
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize();

    public int getCmdCode()
    {
        return SCardConstants.CMD_CONTROL_REPLY;
    }

    private SCardVdHeader _header;
    private byte[] _rawData;
    /**
     * Selects the header flag byte written by send: 0x00 when set and 0x02 otherwise.
     */
    private boolean _lastCmd;

    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public byte[] getRawData()
    {
        return _rawData;
    }

    public SCardCmdAuxiliaryControlReply(final byte[] rawData, final boolean lastCmd)
    {
        _rawData = new byte[0];
        _rawData = rawData;

        _lastCmd = false;

        _lastCmd = lastCmd;
    }

    public SCardCmdAuxiliaryControlReply()
    {
        _rawData = new byte[0];
        _lastCmd = false;
    }

    public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void send(VirtualStream stream) throws IOException
    {
        byte[] buf;
        final int dataLimit = CMD_BASE_SIZE;
        // With no payload the message is just the header, and its byte count equals the header
        // size.
        if (_rawData.length == 0)
        {
            buf = new byte[dataLimit];
            new SCardVdHeader((short)(dataLimit), (byte)getCmdCode(), (byte)(_lastCmd? 0x00 : 0x02)).serialize(buf, 0);
        }
        else
        {
            // The byte count covers header plus payload; for example, 10 payload bytes give header
            // size + 10. It is then cast to short for the header field.
            final int cmdLimit = dataLimit + _rawData.length;
            buf = new byte[cmdLimit];
            int pos = 0;
            pos = new SCardVdHeader((short)(cmdLimit), (byte)getCmdCode(), (byte)(_lastCmd? 0x00 : 0x02)).serialize(buf, pos);
            System.arraycopy(_rawData, 0, buf, pos, _rawData.length);
        }
        stream.writeBytes(buf, 0, buf.length);
    }

    public String toString()
    {
        String ret = "";
        ret += "SCardCmdAuxiliaryControlReply: ";
        ret += ("RawData: '" + SCardUtils.ByteArrayToHexString(_rawData) + "' ");
        ret += ("LastCmd: " + _lastCmd + " ");
        return ret;
    }
}
