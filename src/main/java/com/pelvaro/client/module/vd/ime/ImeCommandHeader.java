/*
 * Parses the fixed header that starts each input-method channel command: a byte count, then a
 * command id byte, then a reserved byte, read from the stream in that order.
 */
package com.pelvaro.client.module.vd.ime;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class ImeCommandHeader
{
    /**
     * Subtracted from the byte count to get how many body bytes follow the header.
     */
    public static final int HEADER_SIZE = 4;

    private int byteCount;
    private int commandId;
    private int reserved;

    private ImeCommandHeader(int byteCount, int commandId, int reserved)
    {
        this.byteCount = byteCount;
        this.commandId = commandId;
        this.reserved = reserved;
    }

    public static ImeCommandHeader createFromStream(VirtualStream vstream) throws EOFException
    {
        return new ImeCommandHeader(vstream.readInt2(), vstream.readByte(), vstream.readByte());
    }

    public int getCommandId()
    {
        return commandId;
    }

    /** The whole command's size, this header included. */
    public int getByteCount()
    {
        return byteCount;
    }

}
