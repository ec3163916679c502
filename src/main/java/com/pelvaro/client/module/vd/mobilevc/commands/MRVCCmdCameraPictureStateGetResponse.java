/*
 * Sends a camera picture state get response as one fixed 20-byte command: the command header with
 * the transaction id, then the error code, a constant 2, the picture id, the picture state and the
 * picture size.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCCmdCameraPictureStateGetResponse
{

    /**
     * The fields after the header take 2 + 2 + 4 + 2 + 4 = 14 bytes, leaving 6 for the header, so
     * changing any field's width means changing this size.
     */
    private static final int COMMAND_SIZE = 20;

    private VirtualStream m_vStream;
    private int m_transactionId;
    private int m_errorCode;
    private int m_pictureId;
    private int m_pictureState;
    private int m_pictureSize;

    public MRVCCmdCameraPictureStateGetResponse(VirtualStream vStream, int transactionId, int errorCode, int pictureId, int pictureState,  int pictureSize) {
        m_vStream = vStream;
        m_transactionId = transactionId;
        m_errorCode = errorCode;
        m_pictureId = pictureId;
        m_pictureState = pictureState;
        m_pictureSize = pictureSize;
    }

    public void send()
    {
        byte[] buffer = new byte[COMMAND_SIZE];
        int index = VdCommandHeader.serialize(buffer,0,COMMAND_SIZE,MrVcConstants.CMD_CAMERA_PICTURE_STATE_GET_RESPONSE,m_transactionId);
        index = ArrayWriter.writeInt2(buffer,index,m_errorCode);
        index = ArrayWriter.writeInt2(buffer,index,2);
        index = ArrayWriter.writeInt4(buffer,index,m_pictureId);
        index = ArrayWriter.writeInt2(buffer,index,m_pictureState);
        index = ArrayWriter.writeInt4(buffer,index,m_pictureSize);
        // buffer.length equals COMMAND_SIZE here; without a stream the command is built but not
        // sent.
        if (m_vStream != null) {
            m_vStream.writeBytes(buffer,0,buffer.length);
        }

    }

}
