/*
 * Holds the one-byte command identifier that starts each audio command read from the stream.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCommandHeader
{
    private byte m_commandId;

    private AudioCommandHeader(byte commandId)
    {
        m_commandId = commandId;
    }

    public static AudioCommandHeader createFromStream(VirtualStream vsStream)
        throws EOFException
    {
        // Reads exactly one signed byte, so identifiers above 127 come back negative from
        // getCommandId.
        return new AudioCommandHeader(vsStream.readByte());
    }

    public byte getCommandId()
    {
        return m_commandId;
    }
}
