/*
 * Decodes a host request to remove a picture: the header plus a 4-byte picture id.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCameraPictureRemoveRequest implements MRVCHost2ClientCommand {

    private VdCommandHeader m_commandHeader;
    private int m_pictureId;

    public MRVCCmdCameraPictureRemoveRequest() {
    }

    public int getPictureId()
    {
        return m_pictureId;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Reads exactly 4 bytes after the header; a short stream throws EOFException, and getPictureId
     * returns 0 before this runs.
     */
    public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = commandHeader;
        m_pictureId = vStream.readInt4();
    }

}
