/*
 * Parses a record-packet request holding one device-ID byte. A second initialiser also stores a
 * start/stop flag supplied by the caller rather than read from the stream.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdRecordPacketRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    private int m_deviceID; // 1 Byte
    /**
     * The flag stays false unless the three-argument initialise is used.
     */
    private boolean m_startRecording = false;

    public boolean getRecordingState()
    {
        return m_startRecording;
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
    }

    public void initialise(AudioCommandHeader vdCommandHeader, VirtualStream vsStream,
        boolean startRecording)
        throws EOFException
    {
        // The stream is parsed first, so an EOFException leaves the previous flag value in place.
        initialise(vdCommandHeader, vsStream);
        m_startRecording = startRecording;
    }
}
