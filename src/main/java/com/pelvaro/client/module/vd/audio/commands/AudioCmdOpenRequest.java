/*
 * Parses an open request: a one-byte device ID, two-byte format and subformat values, and a
 * four-byte extras field. The values are read in that fixed order after the header.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdOpenRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    private int m_deviceID; // 1byte
    private int m_iFormat; // 2 byte
    private int m_wSubFormat; // 2 byte
    private int m_extras; // 4 byte

    public int getDeviceId()
    {
        return m_deviceID;
    }

    public int getExtras()
    {
        return m_extras;
    }

    public int getFormat()
    {
        return m_iFormat;
    }

    public int getSubFormat()
    {
        return m_wSubFormat;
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

        m_iFormat = vsStream.readUInt2();
        m_wSubFormat = vsStream.readUInt2();

        // The extras field uses the signed four-byte reader, unlike the unsigned reads above, so a
        // value with its top bit set comes back negative.
        m_extras = vsStream.readInt4();
    }
}
