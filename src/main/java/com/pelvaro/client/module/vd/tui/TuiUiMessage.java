/*
 * Parses a TUI UI message from a virtual channel stream. It checks the command's byte count, reads
 * an inner block header, a request id, a 64-bit option mask built from two 32-bit words and the
 * first element block's size, then the UTF-8 application name. It then reads one element block,
 * and a progress bar block when exactly that many bytes remain, tracking bytesRemaining so the
 * rest of the command is skipped and the stream ends at the command's end.
 */
package com.pelvaro.client.module.vd.tui;

import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

public class TuiUiMessage {
    /**
     * Smallest command byte count accepted before any field is read.
     */
    private static final int MIN_TUI_MSG_PACKET_SIZE = 44;
    public static final int SIZEOF_ELEMENT_HEAD = 8;
    public static final int SIZEOF_PROGRESSBAR_ELEMENT = 12;
    public static final int SIZEOF_ULONG = 4;

    private static final int TUICIVD_MSG_PROGRESS_BAR_CLASS_ID = 2;
    private static final int TUICIVD_MSG_BODY_TXT_CLASS_ID = 1;

    private int m_messageRequestId;
    private long m_msgOptBitMask;

    private String m_appName;

    private StringElementBlock m_stringElement;
    private ProgressBarElementBlock m_progressBarElement;
    /**
     * Fixed bytes in the inner block's byte count; the rest is the application name, e.g. a count
     * of 28 leaves 8 name bytes.
     */
    private static final int TUI_MESSAGE_BLOCK_SIZE = 20;

    public static TuiUiMessage createFromStream(VirtualStream stream, TuiCommandHeader tuiCommand) throws EOFException, UnsupportedEncodingException, VirtualChannelParseException  {
        int bytesRemaining = tuiCommand.getByteCount();
        if (bytesRemaining < MIN_TUI_MSG_PACKET_SIZE)
            throw new VirtualChannelParseException("Invalid packet size of " + bytesRemaining + " received.");

        TuiUiMessage uiMsg = new TuiUiMessage();
        TuiCommandHeader tuiBlock = TuiCommandHeader.createFromStream(stream);

        int appNameLength = tuiBlock.getByteCount() - TUI_MESSAGE_BLOCK_SIZE;

        uiMsg.m_messageRequestId = stream.readInt4();
        // Masking the low word stops sign extension: a low word read as -1 becomes
        // 0x00000000FFFFFFFF before the high word is ORed in.
        uiMsg.m_msgOptBitMask = (((long)stream.readInt4()) & 0xFFFFFFFFL) | (((long)stream.readInt4()) << 32);
        int firstElementBlockSize = stream.readInt2();
        stream.readByte(); //Ignored
        stream.readByte(); //Ignored

        // Rejects a name longer than what the command has left after the fixed block and the first
        // element block.
        if (appNameLength > bytesRemaining - TUI_MESSAGE_BLOCK_SIZE - firstElementBlockSize)
            throw new VirtualChannelParseException("Invalid application name length of " + appNameLength + " received.");

        uiMsg.m_appName = readStringFromUtf8Stream(stream, appNameLength);
        stream.skipBytes(firstElementBlockSize);

        // Example: count 60, first element size 4, name 8 gives 60 - 4 - 20 - 8 = 28 bytes left.
        bytesRemaining -= firstElementBlockSize + TUI_MESSAGE_BLOCK_SIZE + appNameLength;
        bytesRemaining -= readSingleElementBlock(stream, uiMsg, false);

        boolean isLastElementBlock = false;

        //a progress bar block may still follow the first element block
        if (bytesRemaining == SIZEOF_PROGRESSBAR_ELEMENT)
        {
            // The progress bar is marked last only when a text element was read and reports done.
            isLastElementBlock = uiMsg.m_stringElement != null && uiMsg.m_stringElement.isDone();
            bytesRemaining -= readSingleElementBlock(stream, uiMsg, isLastElementBlock);
        }

        // Drops any unread bytes so the next command is read from the right position.
        stream.skipBytes(bytesRemaining);

        return uiMsg;

    }

    /**
     * Reads a 2-byte length and 1-byte class id and builds the matching element; returns the
     * declared length for the caller to subtract. An unknown class id throws.
     */
    private static int readSingleElementBlock(VirtualStream stream, TuiUiMessage uiMsg, boolean isLastBlock) throws EOFException, UnsupportedEncodingException, VirtualChannelParseException {
        int length = stream.readInt2();
        byte classId = stream.readByte();
        if (classId == TUICIVD_MSG_BODY_TXT_CLASS_ID)
            uiMsg.m_stringElement = StringElementBlock.createFromStream(stream, length);
        else if (classId == TUICIVD_MSG_PROGRESS_BAR_CLASS_ID)
            uiMsg.m_progressBarElement = ProgressBarElementBlock.createFromStream(stream, length, isLastBlock);
        else
            throw new VirtualChannelParseException("Detected unknown classId in readSingleElementBlock");
        return length;
    }

    /**
     * Returns null without reading when the length is zero or negative.
     */
    public static String readStringFromUtf8Stream(VirtualStream stream, int appNameLength) throws EOFException, UnsupportedEncodingException {
        String str = null;
        if (appNameLength > 0) {
            byte[] appNameBytes = new byte[appNameLength];
            stream.readBytes(appNameBytes, 0, appNameLength);
            str = new String(appNameBytes, "UTF-8");
        }
        return str;
    }

    public String getAppName() { return m_appName; }
    public ProgressBarElementBlock getProgressBarInformation() {return m_progressBarElement;}
    public StringElementBlock getStatusStringInformation() {return m_stringElement;}
}
