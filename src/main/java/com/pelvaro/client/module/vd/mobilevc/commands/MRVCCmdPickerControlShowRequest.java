/*
 * Decodes a host request to show a picker control from a VirtualStream and exposes the decoded
 * values through getters. initialise reads in wire order: the control id, a four-value bounding
 * rectangle, five 2-byte list and title fields, then the list bytes and finally the title bytes.
 * The list block is split on zero bytes into strings, and the title is decoded from its stated
 * length.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import android.graphics.Rect;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import app.logging2.Logger2;

public class MRVCCmdPickerControlShowRequest implements MRVCHost2ClientCommand
{
    private static final String TAG = "MRVCCmdPickerControlSho";
    private static final String UTF8_CHARSET = DeviceUtils.getCharsetName("UTF8");

    private VdCommandHeader m_commandHeader;
    private int m_controlId;
    private Rect m_controlBoundingRectangle;
    private int m_listHeadOffset;
    private int m_listByteCount;
    /**
     * Created once in the constructor and only appended to, so calling initialise again adds items
     * to those already held; getListItems hands out this same list.
     */
    private ArrayList<String> m_listItems;
    private int m_curListItemIndex;
    private int m_titleLength;
    private int m_titleOffset;
    private String m_title;

    public MRVCCmdPickerControlShowRequest()
    {
        m_listItems = new ArrayList<String>();
    }

    public Rect getControlBoundingRectanle()
    {
        return m_controlBoundingRectangle;
    }
    
    public int getControlId()
    {
        return m_controlId;
    }
    
    public int getCurListItemIndex()
    {
        return m_curListItemIndex;
    }
    
    public int getListByteCount()
    {
        return m_listByteCount;
    }
    
    public int getListHeadOffset()
    {
        return m_listHeadOffset;
    }
    
    public ArrayList<String> getListItems()
    {
        return m_listItems;
    }
    
    public String getTitle()
    {
        return m_title;
    }
    
    @Override
    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws EOFException
    {
        m_commandHeader             = commandHeader;
        m_controlId                 = vs.readInt4();
        // Read bounding rectangle of picker control
        m_controlBoundingRectangle  = new Rect();
        m_controlBoundingRectangle.left     = vs.readInt4();
        m_controlBoundingRectangle.top      = vs.readInt4();
        m_controlBoundingRectangle.right    = vs.readInt4();
        m_controlBoundingRectangle.bottom   = vs.readInt4();
        // Read list information
        m_listHeadOffset            = vs.readInt2();
        m_listByteCount             = vs.readInt2();
        m_curListItemIndex          = vs.readInt2();
        m_titleLength               = vs.readInt2();  
        m_titleOffset               = vs.readInt2();

        // The list is a sequence of null-terminated UTF8 strings
        byte[] listBytes = new byte[m_listByteCount];
        // Reading is strictly sequential: the list bytes follow the fixed fields directly and the
        // title bytes follow the list.
        vs.readBytes(listBytes, 0, m_listByteCount);
        int len = 0;
        int off = 0;
        // Each zero byte ends an item spanning off to i-1. For example, with a count of 6 and
        // bytes 'A',0,'B','C',0,'D', the items 'A' and 'BC' are added, and the trailing 'D' has no
        // terminator and is dropped. Two zeros in a row yield an empty item.
        for (int i = 0; i < m_listByteCount; ++i)
        {
            if (listBytes[i] == 0)
            {
                len = i - off;
                byte[] t = new byte[len];
                System.arraycopy(listBytes, off, t, 0, len);
                try
                {
                    m_listItems.add(new String(t, UTF8_CHARSET));
                }
                catch (UnsupportedEncodingException e)
                {
                    // On a decoding failure the item is skipped, but off still advances, so later
                    // items keep their positions.
                    Logger2.logError(TAG, Logger2.stackTraceOf(e));
                }
                off = i + 1;
            }
        }

        // The title has no terminator to strip; exactly m_titleLength bytes are decoded, and
        // m_title stays null if decoding fails.
        byte[] title = new byte[m_titleLength];
        vs.readBytes(title, 0, m_titleLength);
        try
        {
            m_title = new String(title, UTF8_CHARSET);
        }
        catch (UnsupportedEncodingException e)
        {
            Logger2.logError(TAG, Logger2.stackTraceOf(e));
        }
    }
}
