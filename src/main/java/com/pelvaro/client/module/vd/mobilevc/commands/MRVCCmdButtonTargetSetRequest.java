/*
 * Decodes a host command that sets where one button's presses go: the header followed by a 2-byte
 * button id and a 2-byte target. toString turns both values into readable names for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdButtonTargetSetRequest implements MRVCHost2ClientCommand
{

    private VdCommandHeader m_commandHeader;
    private int m_buttonId;
    private int m_buttonTarget;

    public MRVCCmdButtonTargetSetRequest() {
    }

    public int getButtonId()
    {
        return m_buttonId;
    }

    public int getButtonTarget()
    {
        return m_buttonTarget;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * The id must be read before the target because the wire order is id then target; together
     * they use 4 bytes.
     */
    public void initialise(VdCommandHeader vdCmdHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = vdCmdHeader;
        m_buttonId = vStream.readInt2();
        m_buttonTarget = vStream.readInt2();
    }

    public String toString()
    {
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("CMD_MRVC_SET_BUTTON_TARGET buttonId= ");
        // Ids 1 to 4 map to back, search, home and menu; any other id, such as 0, is logged as
        // invalid together with its number.
        switch (m_buttonId) {
            case 1:
                cmdString.append("BUTTON_BACK ");
                break;
            case 2:
                cmdString.append("BUTTON_SEARCH ");
                break;
            case 3:
                cmdString.append("BUTTON_HOME ");
                break;
            case 4:
                cmdString.append("BUTTON_MENU ");
                break;
            default:
                cmdString.append("*****INVALID*****" + m_buttonId + " ");

        }
        // The leading space here, combined with the trailing space added by each case, leaves a
        // double space in the log text.
        cmdString.append(" Button target = ");
        // 2 means client and 1 means host; any other target is logged as invalid, with its value.
        if (m_buttonTarget == 2) {
            cmdString.append("BUTTON_TARGET_CLIENT");
        } else if (m_buttonTarget == 1) {
            cmdString.append("BUTTON_TARGET_HOST");
        } else {
            cmdString.append("*****INVALID*****" + m_buttonTarget);
        }

        return cmdString.toString();
    }

}
