/*
 * Parses a host request to show a notification to the user. initialise() reads a 4-byte id, 2-byte
 * flags, a 2-byte text length and a reserved field. It then reads exactly that many text bytes and
 * decodes them as UTF-8 into the string returned by getNotificationText().
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;

import app.logging2.Logger2;

public class MRVCCmdNotifyUserRequest implements MRVCHost2ClientCommand
{
    private static final String TAG = "MRVCCmdNotifyUserReques";
    /**
     * The charset name is resolved once, through DeviceUtils, when the class loads.
     */
    private static final String UTF8 = DeviceUtils.getCharsetName("UTF8");

    private VdCommandHeader m_commandHeader;
    private int m_notificationId;
    private int m_notificationFlags;
    private int m_notificationTextLen;
    private String m_notificationText;
    
    public int getNotificationFlags()
    {
        return m_notificationFlags;
    }
    
    public int getNotificationId()
    {
        return m_notificationId;
    }
    
    public String getNotificationText()
    {
        return m_notificationText;
    }
    
    @Override
    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws EOFException
    {
        m_commandHeader         = commandHeader;
        m_notificationId         = vs.readInt4();
        m_notificationFlags      = vs.readInt2();
        m_notificationTextLen    = vs.readInt2();     
        vs.readInt2();  // Reserved
        // A length of zero gives an empty array and an empty text string.
        byte[] notifyText = new byte[m_notificationTextLen];
        vs.readBytes(notifyText, 0, m_notificationTextLen);
        try
        {
            m_notificationText = new String(notifyText, UTF8);
        }
        catch (UnsupportedEncodingException e)
        {
            // If decoding throws, the error is only logged and the text stays null, so callers of
            // getNotificationText() must allow for null.
            Logger2.logError(TAG, Logger2.stackTraceOf(e));
        }
    }
}
