/*
 * Parses a host request that carries an SMS id, a destination number and the message text.
 * initialise() reads the id, two lengths and two offset fields in wire order, then the number
 * bytes followed by the text bytes. It drops one trailing NUL character from each string, and the
 * getters return the parsed values.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcUtil;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.IOException;

/**
 * Command from the host asking the client to send an SMS message.
 */
public class MRVCCmdMessageSmsSendRequest implements MRVCHost2ClientCommand
{
    private VdCommandHeader m_commandHeader;
    private int m_smsId;
    private String m_phoneNumber;
    private String m_smsText;

    public String getPhoneNumber()
    {
        return m_phoneNumber;
    }

    public int getSmsId()
    {
        return m_smsId;
    }

    public String getSmsText()
    {
        return m_smsText;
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
        // The offset fields are read and discarded, and the strings are taken straight after this
        // fixed part, number first, so this read order must match the wire layout.
        m_smsId                  = vs.readInt4();
        int phoneNumberLength    = vs.readInt2();
        vs.readInt2();  // phone number offset
        int smsLength            = vs.readInt2();
        vs.readInt2();  // SMS offset
        m_phoneNumber = MrVcUtil.readUtf8(vs, phoneNumberLength);
        int pnLen = m_phoneNumber.length();
        // Only one trailing NUL is removed: "123\0" becomes "123", and an empty string is left as
        // it is.
        boolean pnNullTerminated = pnLen > 0 ? m_phoneNumber.charAt(pnLen - 1) == 0 : false;
        if (pnNullTerminated)
            m_phoneNumber = m_phoneNumber.substring(0, pnLen - 1);
        m_smsText = MrVcUtil.readUtf8(vs, smsLength);
        int smsLen = m_smsText.length();
        boolean smsNullTerminated = smsLen > 0 ? m_smsText.charAt(smsLen - 1) == 0 : false;
        if (smsNullTerminated)
            m_smsText = m_smsText.substring(0, smsLen - 1);
    }
}
