/*
 * Packs a picker control state value into a fixed 16-byte message and writes it to a
 * VirtualStream. The constructor only stores the values, and each send builds a new buffer, so the
 * same response can be sent again unchanged.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

/**
 * Response sent to the host with the state of a picker control.
 */
public class MRVCCmdPickerControlStateGetResponse
{
    /**
     * After the header come 10 payload bytes: a 4-byte control id and three 2-byte values.
     */
    private final int COMMAND_SIZE = 16;
    private VirtualStream m_vStream;
    private int m_transactionId;
    private int m_controlId;
    private int m_pickerControlState;

    public MRVCCmdPickerControlStateGetResponse(VirtualStream vStream, int transactionId, int controlId,
        int pickerControlState)
    {
        m_vStream = vStream;
        m_transactionId = transactionId;
        m_controlId = controlId;
        m_pickerControlState = pickerControlState;
    }

    public void send()
    {
        byte[] buffer = new byte[COMMAND_SIZE];
        int offset = 0;

        offset = VdCommandHeader.serialize(buffer, offset, COMMAND_SIZE,
                MrVcConstants.CMD_PICKER_CONTROL_STATE_GET_RESPONSE,
                m_transactionId);
        offset = ArrayWriter.writeInt4(buffer, offset, m_controlId);
        offset = ArrayWriter.writeInt2(buffer, offset, 0);
        offset = ArrayWriter.writeInt2(buffer, offset, 10);
        offset = ArrayWriter.writeInt2(buffer, offset, m_pickerControlState);

        // With a null stream the message is built but not sent.
        if (m_vStream != null)
            m_vStream.writeBytes(buffer, 0, COMMAND_SIZE);
    }
}
