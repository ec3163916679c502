/*
 * Parses a host request that carries a process id, a context type and an optional block of integer
 * key/value items. initialise() reads the fixed fields, then uses the properties length to decide
 * how many items to read and how many leftover bytes to skip. This leaves the stream at the end of
 * the declared block.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Command from the host that sets the context of a process.
 */
public class MRVCCmdVdoContextSetRequest implements MRVCHost2ClientCommand
{
    private VdCommandHeader m_commandHeader;
    private int m_processId;
    private int m_contextType;
    private int m_itemCount;
    private Hashtable<Integer, Integer> m_items;
    
    public int getContextType()
    {
        return m_contextType;
    }
    
    public Hashtable<Integer, Integer> getItems()
    {
        return m_items;
    }
    
    public int getProcessId()
    {
        return m_processId;
    }
            
    @Override
    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws EOFException, IOException
    {
        m_commandHeader = commandHeader;
        m_processId     = vs.readInt4();
        m_contextType   = vs.readInt2();
        int propsLength = vs.readInt2();
        vs.readInt2(); // Reserved
        // A block shorter than 2 bytes has no item count, so m_items stays null and getItems()
        // returns null.
        if (propsLength >= 2)
        {
            m_itemCount = vs.readInt2();
            m_items = new Hashtable<Integer, Integer>();
            // Each item is a 2-byte key followed by a 4-byte value
            int itemsToRead = Math.min(m_itemCount, (propsLength - 2) / 6);
            // Items are capped by both the count and the space. With propsLength 20 and a count of
            // 5, only (20 - 2) / 6 = 3 items are read and nothing is skipped. With a count of 2,
            // two items are read and 6 bytes are skipped.
            for (int i = 0; i < itemsToRead; ++i)
            {
                int key = vs.readInt2();
                int value = vs.readInt4();
                // A repeated key overwrites the earlier value.
                m_items.put(key, value);
            }
            int remaining = propsLength - 2 - itemsToRead * 6;
            if (remaining > 0)
            {
                vs.skipBytes(remaining);
            }
        }
        else if (propsLength > 0)
        {
            vs.skipBytes(propsLength);
        }
    }
}
