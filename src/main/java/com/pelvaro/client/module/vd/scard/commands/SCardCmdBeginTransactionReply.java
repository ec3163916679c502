/*
 * Sends the reply to a begin-transaction request as a fixed-size message: the header with
 * CMD_BEGIN_TRANSACTION_REPLY and flag 0x00, then a 4-byte return code. The code may be given to
 * the constructor or set later with setReturnCode before send. The no-argument constructor leaves
 * it 0. Parsing from a stream is not supported, and _header is never set.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdBeginTransactionReply implements SCardCmdExternal
{
    /**
     * Header plus the 4-byte return code. This is also the byte count written into the header,
     * since the message length never varies.
     */
    private static final int CMD_BASE_SIZE = SCardVdHeader.getScardvdHeaderSize() + 4;

    public int getCmdCode()
    {
        return SCardConstants.CMD_BEGIN_TRANSACTION_REPLY;
    }

    private SCardVdHeader _header;
    private int _returnCode;

    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public int getReturnCode()
    {
        return _returnCode;
    }

    public void setReturnCode(final int returnCode)
    {
        _returnCode = returnCode;
    }
    
    public SCardCmdBeginTransactionReply(final int returnCode)
    {
        _returnCode = returnCode;
    }

    public SCardCmdBeginTransactionReply()
    {
    }

    public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void send(VirtualStream stream) throws IOException
    {
        byte[] buf;
        buf = new byte[CMD_BASE_SIZE];
        final int pos = 0;

        int newpos = new SCardVdHeader((short)(CMD_BASE_SIZE), (byte)getCmdCode(), (byte)(0x00)).serialize(buf, pos);
        // The return code starts where header serialization ended and fills the buffer's last 4
        // bytes.
        ArrayWriter.writeInt4(buf, newpos, _returnCode);

        stream.writeBytes(buf, 0, buf.length);
    }

    public String toString()
    {
        String ret = "";
        ret += "SCardCmdBeginTransactionReply: ";
        ret += ("ReturnCode: 0x" + Integer.toHexString(_returnCode) + " ");
        return ret;
    }
}
