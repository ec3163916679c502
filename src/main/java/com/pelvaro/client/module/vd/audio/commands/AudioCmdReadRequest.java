/*
 * Parses a read request naming a device and how much data it asks for: a one-byte device ID, then
 * two unsigned two-byte amounts, one in bytes and one in packets.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdReadRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    private int m_deviceID; // 1 Byte
    private int m_requestedBytes; // 2 Byte
    private int m_requestedPackets; // 2 Byte

    public int getDeviceId()
    {
        return m_deviceID;
    }

    public int getRequestedBytes()
    {
        return m_requestedBytes;
    }

    public int getRequestedPackets()
    {
        return m_requestedPackets;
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
        m_deviceID = vsStream.readUInt1();
        // Both amounts are unsigned 16-bit values, so each ranges from 0 to 65535.
        m_requestedBytes = vsStream.readUInt2();
        m_requestedPackets = vsStream.readUInt2();
    }
}
