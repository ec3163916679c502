/*
 * Parses a begin-transaction request. After the caller has read the header, initialize reads one
 * 4-byte context handle from the stream, which getSCContextHandle exposes. The object is
 * receive-only, and send throws UnsupportedOperationException.
 */
package com.pelvaro.client.module.vd.scard.commands;

import com.pelvaro.client.module.vd.scard.SCardConstants;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

public class SCardCmdBeginTransactionRequest implements SCardCmdExternal
{

    public int getCmdCode()
    {
        return SCardConstants.CMD_BEGIN_TRANSACTION_REQUEST;
    }

    private SCardVdHeader _header;
    private int _scContextHandle;

    public SCardVdHeader getHeader()
    {
        return _header;
    }

    public int getSCContextHandle()
    {
        return _scContextHandle;
    }

    public SCardCmdBeginTransactionRequest(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        initialize(header, stream);
    }

    public void initialize(SCardVdHeader header, VirtualStream stream) throws IOException
    {
        _header = header;
        // Exactly four bytes are consumed whatever the header's byte count, so any further bytes
        // the header announces stay unread in the stream.
        _scContextHandle = stream.readInt4();
    }

    public void send(VirtualStream stream) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public String toString()
    {
        String ret = "";
        ret += "SCardBeginTransactionRequest: ";
        ret += ("SCContextHandle: 0x" + Integer.toHexString(_scContextHandle) + " ");
        return ret;
    }
}
