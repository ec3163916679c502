/*
 * Parses the body of a capability-information request: a device ID, a byte offset and a count,
 * then that many pairs of two-byte format and subformat values. The pairs land in two parallel
 * arrays that share one index.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdCapInfoRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    private int m_deviceID; // 1 byte
    private int m_offset; // 2 bytes
    private int m_count; // 2 bytes

    private int format[]; // 2 bytes
    private int subformat[]; // 2 byte

    public int getCount()
    {
        return m_count;
    }

    public int getDeviceId()
    {
        return m_deviceID;
    }

    public int[] getFormatArray()
    {
        return format;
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

        m_offset = vsStream.readUInt2();
        m_count = vsStream.readUInt2();

        // The offset is counted from a point six bytes back from here. For example, an offset of
        // 10 skips 4 bytes before the first pair, while 6 or less skips nothing.
        if (m_offset > 6)
        {
            m_offset -= 6;
            vsStream.skipBytes(m_offset);
        }

        format = new int[m_count];
        subformat = new int[m_count];

        // Each entry is four bytes: the format, then its subformat. A count of 0 leaves both
        // arrays empty.
        for (int i = 0; i < m_count; i++)
        {
            format[i] = vsStream.readUInt2();
            subformat[i] = vsStream.readUInt2();
        }
    }

    public int[] getSubFormatArray()
    {
        return subformat;
    }
}
