/*
 * Parses a close request, whose body is a single unsigned device-ID byte following the
 * already-read header.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdCloseRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;
    private int m_deviceID; // 1 byte

    public int getDeviceId()
    {
        return m_deviceID;
    }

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
        // The body ends here, so the stream is left at whatever follows this one byte.
        m_deviceID = vsStream.readUInt1();
    }
}
