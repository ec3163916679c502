/*
 * Parses a progress bar element block: after the element header it reads the minimum, maximum,
 * step and current position, one byte each.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class ProgressBarElementBlock extends UiElementBlock {
    public static final int SIZEOF_PROGRESS_ELEMENT_BLOCK = 12;

    private int m_current;
    private int m_max;
    private int m_step;
    private int m_min;

    public static ProgressBarElementBlock createFromStream(VirtualStream stream, int chunkSize, boolean isLastElement) throws EOFException {
        ProgressBarElementBlock pgb = new ProgressBarElementBlock();
        pgb.readHeader(stream);

        pgb.m_min = stream.readByte();
        pgb.m_max = stream.readByte();
        pgb.m_step = stream.readByte();
        pgb.m_current = stream.readByte();

        // The block holds an 8-byte element head plus 4 value bytes, so chunkSize 16 skips 4 bytes
        // of padding, unless this is the last element.
        if (!isLastElement)
            stream.skipBytes(chunkSize - SIZEOF_PROGRESS_ELEMENT_BLOCK);

        return pgb;
    }

    public int getCurrentPos() {
        return m_current;
    }

    public int getMax() {
        return m_max;
    }

    public int getMin() {
        return m_min;
    }

}
