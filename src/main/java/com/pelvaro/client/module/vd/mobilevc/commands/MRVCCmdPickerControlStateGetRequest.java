/*
 * Parses a host request for a picker control's state. The body read after the header is a single
 * 4-byte control id.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdPickerControlStateGetRequest implements MRVCHost2ClientCommand
{
    private VdCommandHeader m_commandHeader;
    private int m_controlId;

    public int getControlId()
    {
        return m_controlId;
    }

    @Override
    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws EOFException
    {
        m_commandHeader = commandHeader;
        // The stream is left just after the 4-byte id.
        m_controlId = vs.readInt4();
    }
}
