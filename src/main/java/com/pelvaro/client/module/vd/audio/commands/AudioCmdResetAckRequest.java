/*
 * Parses a reset-acknowledge request whose body is one unsigned device-ID byte after the header.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdResetAckRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceID; // 1 byte

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(AudioCommandHeader vdCommandHeader, VirtualStream vsStream)
        throws EOFException
    {
        m_commandHeader = vdCommandHeader;
        // This reads exactly one byte, and nothing else of the body is consumed.
        m_deviceID = vsStream.readUInt1();
    }
}
