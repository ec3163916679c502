/*
 * Parses a status text element block; a block with no text yields an empty string and is marked as
 * done.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class StringElementBlock extends UiElementBlock {

    private String m_uiString;
    /**
     * Set only when the block has no text; TuiUiMessage uses it to decide whether a following
     * progress bar is the last block.
     */
    boolean done;
    public static StringElementBlock createFromStream(VirtualStream stream, int chunkSize) throws VirtualChannelParseException, EOFException, UnsupportedEncodingException {

        StringElementBlock seb = new StringElementBlock();
        seb.readHeader(stream);

        stream.skipBytes(4);        //unknown bytes

        // The chunk is an 8-byte element head, 4 skipped bytes and the text, so chunkSize 20 gives
        // 8 bytes of UTF-8 text.
        int statusTextLength = chunkSize - TuiUiMessage.SIZEOF_ELEMENT_HEAD - TuiUiMessage.SIZEOF_ULONG;
        if (statusTextLength > 0) {
            seb.m_uiString = TuiUiMessage.readStringFromUtf8Stream(stream, statusTextLength);
            stream.skipBytes(chunkSize - (statusTextLength + TuiUiMessage.SIZEOF_ULONG + TuiUiMessage.SIZEOF_ELEMENT_HEAD));
        } else {
            seb.m_uiString = "";
            seb.done = true;
        }

        return seb;

    }

    public String getStatusString() {
        return m_uiString;
    }
    public boolean isDone(){
        return done;
    }

}
