/*
 * Decodes a host request for a picture's state: the header plus a 4-byte picture id.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCameraPictureStateGetRequest implements MRVCHost2ClientCommand
{

    private VdCommandHeader m_commandHeader;
    private int m_pictureId;

    public int getPictureId()
    {
        return m_pictureId;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Must run before the getters are used; a stream shorter than 4 bytes throws EOFException.
     */
    public void initialise(VdCommandHeader vdCmdHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = vdCmdHeader;
        m_pictureId = vStream.readInt4();
    }

}
