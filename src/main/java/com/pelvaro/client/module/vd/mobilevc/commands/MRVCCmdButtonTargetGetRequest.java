/*
 * Decodes a host request for one button's target: the header plus a 2-byte button id.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdButtonTargetGetRequest implements MRVCHost2ClientCommand
{

    private VdCommandHeader m_commandHeader;
    private int m_buttonId;

    public MRVCCmdButtonTargetGetRequest() {
    }

    public int getButtonId()
    {
        return m_buttonId;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Reads exactly 2 bytes after the header; a short stream throws EOFException.
     */
    public void initialise(VdCommandHeader vdCmdHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = vdCmdHeader;
        m_buttonId = vStream.readInt2();

    }
}
