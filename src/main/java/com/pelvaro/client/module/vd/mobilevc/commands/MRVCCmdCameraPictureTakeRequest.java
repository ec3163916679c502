/*
 * Decodes a host request to take a picture: the header, then a 4-byte picture id and a 2-byte
 * format. toString gives the format a readable name for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCameraPictureTakeRequest implements MRVCHost2ClientCommand {

    private VdCommandHeader m_commandHeader;
    private int m_pictureId;
    private int m_pictureFormat;

    public MRVCCmdCameraPictureTakeRequest() {
    }

    public int getPictureId()
    {
        return m_pictureId;
    }

    public int getPictureformat()
    {
        return m_pictureFormat;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Reads the id first and the format second, matching the wire order; 6 bytes in total.
     */
    public void initialise(VdCommandHeader vdCmdHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = vdCmdHeader;
        m_pictureId = vStream.readInt4();
        m_pictureFormat = vStream.readInt2();
    }

    public String toString()
    {
        StringBuilder cmdString = new StringBuilder();
        cmdString.append("CMD_CAMERA_PICTURE_TAKE_REQUEST pictureFormat = ");
        // 1 is JPEG and 2 is PNG; any other value is logged as invalid, with its number.
        if (m_pictureFormat == 1) {
            cmdString.append("FORMAT_JPEG");
        } else if (m_pictureFormat == 2) {
            cmdString.append("FORMAT_PNG");
        } else {
            cmdString.append("*****INVALID***** " + m_pictureFormat);
        }
        return cmdString.toString();
    }
}
