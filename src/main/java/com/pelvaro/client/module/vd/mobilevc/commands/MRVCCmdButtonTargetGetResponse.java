/*
 * Sends a button-target get response as one fixed-size command: a command header carrying the
 * transaction id, then four two-byte fields holding the error code, a constant 1, the button id
 * and the button target.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdButtonTargetGetResponse
{

    /**
     * The four two-byte fields take 8 of these 14 bytes, which leaves the first 6 for the header
     * written by VdCommandHeader.serialize.
     */
    private final int COMMAND_SIZE = 14;

    private VirtualStream m_vStream;
    private int m_transactionId;
    private int m_errorCode;
    private int m_buttonId;
    private int m_buttonTarget;

    public MRVCCmdButtonTargetGetResponse(VirtualStream vStream, int transactionId, int errorCode, int buttonId, int buttonTarget) {
        m_vStream = vStream;
        m_transactionId = transactionId;
        m_errorCode = errorCode;
        m_buttonId = buttonId;
        m_buttonTarget = buttonTarget;
    }

    public void send()
    {
        byte[] buffer = new byte[COMMAND_SIZE];
        int index = VdCommandHeader.serialize(buffer,0,COMMAND_SIZE,MrVcConstants.CMD_BUTTON_TARGET_GET_RESPONSE,m_transactionId);
        index = ArrayWriter.writeInt2(buffer,index,m_errorCode);
        index = ArrayWriter.writeInt2(buffer,index,1);
        index = ArrayWriter.writeInt2(buffer,index,m_buttonId);
        index = ArrayWriter.writeInt2(buffer,index,m_buttonTarget);
        // Without a stream the command is built but nothing is sent.
        if (m_vStream != null) {
            m_vStream.writeBytes(buffer,0,COMMAND_SIZE);
        }
    }

}
