/*
 * Reads the five bytes that follow an element's length and class id: a 4-byte resource id and a
 * 1-byte action id.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

class UiElementBlock {
    private int m_resourceId;
    private int m_actionId;

    void readHeader(VirtualStream stream) throws EOFException {
        m_resourceId = stream.readInt4();
        m_actionId = stream.readByte();
    }
}
