package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.vd.audio.AudioConstant;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Host request that starts the audio channel and states its highest supported version.
 */
public class AudioCmdInitRequest
    implements AudioHost2ClientCommand
{
    private static final String TAG = "AudioCmdInitRequest";

    private AudioCommandHeader m_commandHeader;
    private int m_maxCamVersion; // 1 byte
    private int m_flowControl; // 1 byte

    public int getCamVersion()
    {
        return m_maxCamVersion;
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

        m_maxCamVersion = vsStream.readUInt1();
        m_flowControl = vsStream.readUInt1();

        // Versions 3 and above carry four more bytes after the flow control byte, and they must be
        // consumed to keep the stream aligned for the next command.
        if (m_maxCamVersion >= AudioConstant.VERSION_VDCAM_V3)
        {
            // Four further bytes are read and ignored
            vsStream.readUInt1();
            vsStream.readUInt1();
            vsStream.readUInt1();
            vsStream.readUInt1();
        }
    }
}
