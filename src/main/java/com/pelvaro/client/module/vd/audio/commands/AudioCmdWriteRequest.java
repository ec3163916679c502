/*
 * Parses a write request carrying audio payload bytes. The header fields are a device ID, a data
 * offset and a byte count, followed by two skipped bytes. The payload is then copied into a buffer
 * that is kept and reused across calls to initialise on the same instance.
 */
package com.pelvaro.client.module.vd.audio.commands;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class AudioCmdWriteRequest
    implements AudioHost2ClientCommand
{
    private AudioCommandHeader m_commandHeader;

    private int m_deviceID; // 1 byte
    private int m_offset; // 2 bytes
    private int m_numBytes; // 2 bytes

    /**
     * This is the buffer's capacity, which is the largest payload seen so far and not this
     * command's length.
     */
    private int m_decoderBufferSize;
    private byte[] m_decoderBuff;

    public int getDeviceId()
    {
        return m_deviceID;
    }

    @Override
    public AudioCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    public byte[] getdecoderBuff()
    {
        return m_decoderBuff;
    }

    public int getdecoderBufferSize()
    {
        return m_decoderBufferSize;
    }

    @Override
    public void initialise(AudioCommandHeader vdCommandHeader, VirtualStream vsStream)
        throws EOFException
    {
        m_commandHeader = vdCommandHeader;
        m_deviceID = vsStream.readUInt1();

        m_offset = vsStream.readUInt2();
        m_numBytes = vsStream.readUInt2();

        // These two bytes are part of the fixed eight-byte lead-in that the offset test below
        // counts.
        vsStream.skipBytes(2);

        // The offset counts from eight bytes back. For example, an offset of 12 skips 4 more bytes
        // before the payload.
        if (m_offset > 8)
        {
            m_offset -= 8;
            vsStream.skipBytes(m_offset);
        }

        // Grow the buffer only when the payload does not fit
        if (m_decoderBufferSize < m_numBytes)
        {
            m_decoderBufferSize = m_numBytes;
            m_decoderBuff = new byte[m_numBytes];
        }

        // Only the first m_numBytes bytes of the buffer belong to this command. Any bytes beyond
        // them are left over from a larger earlier payload.
        vsStream.readBytes(m_decoderBuff, 0, m_numBytes);
    }
}
