package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * Command from the host asking the client to place a phone call.
 */
public class MRVCCmdPhoneCallRequest implements MRVCHost2ClientCommand
{
    private VdCommandHeader m_commandHeader;
    private int m_phoneCallId;
    private String m_phoneNumber;

    public int getPhoneCallId()
    {
        return m_phoneCallId;
    }

    public String getPhoneNumber()
    {
        return m_phoneNumber;
    }

    @Override
    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    @Override
    public void initialise(VdCommandHeader commandHeader, VirtualStream vs) throws IOException
    {
        m_commandHeader = commandHeader;
        m_phoneCallId           = vs.readInt4();
        int phoneNumberLength   = vs.readInt2();
        vs.readInt2();  // phone number offset
        
        // The phone number is UTF8 and may have a null terminator.
        // Ensure that the null terminator is dropped if present.
        m_phoneNumber = MrVcUtil.readUtf8(vs, phoneNumberLength);
        int len = m_phoneNumber.length();
        boolean nullTerminated = len > 0 ? m_phoneNumber.charAt(len - 1) == 0 : false;
        if (nullTerminated)
            m_phoneNumber = m_phoneNumber.substring(0, len - 1);
    }
}
