/*
 * Sends a camera picture file name response. The constructor encodes the file name with the
 * charset name from DeviceUtils and records success in the error code. send then writes a fixed
 * part followed by the variable-length name bytes.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import display.DeviceUtils;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.UnsupportedEncodingException;

import app.logging2.Logger2;

public class MRVCCmdCameraPictureFilenameGetResponse
{

    /**
     * Size of the fixed part; the name bytes start right after it, so the same value is written as
     * the name offset.
     */
    private static final int COMMAND_STRUCTURE_SIZE = 18;
    private static final String TAG = "MRVCCmdCameraPictureFil";

    private final String UTF8_CHARSET = DeviceUtils.getCharsetName("UTF8");

    private VirtualStream m_vStream;
    private int m_transactionId;
    private int m_errorCode;
    private int m_pictureId;
    private int m_fileNameLength;
    private byte[] m_utf8FileName;

    public MRVCCmdCameraPictureFilenameGetResponse(VirtualStream _vStream, int transactionId, int pictureId, String fileName) {

        // Error code 1 and length 0 stand unless encoding succeeds, so a null name or an encoding
        // failure yields an 18-byte command with no name bytes.
        m_errorCode = 1;
        m_fileNameLength = 0;

        m_vStream = _vStream;
        m_transactionId = transactionId;
        m_pictureId = pictureId;

        if  (fileName != null) {
            try {
                m_utf8FileName = fileName.getBytes(UTF8_CHARSET);
                m_fileNameLength = m_utf8FileName.length;
                m_errorCode = 0;
            } catch (UnsupportedEncodingException e) {
                Logger2.error(TAG,Logger2.stackTraceToString(e));
            } catch (Exception e) {
                Logger2.error(TAG, Logger2.stackTraceToString(e));

            }
        }

    }

    public void send()
    {
        // For example, a name that encodes to 9 bytes gives 18 + 9 = 27 bytes, with the name at
        // offsets 18 to 26.
        int commandSize = COMMAND_STRUCTURE_SIZE + m_fileNameLength;
        byte[] buffer = new byte[commandSize];
        int index = VdCommandHeader.serialize(buffer,0,commandSize,MrVcConstants.CMD_CAMERA_PICTURE_FILENAME_GET_RESPONSE,m_transactionId);
        index = ArrayWriter.writeInt2(buffer,index,m_errorCode);
        index = ArrayWriter.writeInt2(buffer,index,2);
        index = ArrayWriter.writeInt4(buffer,index,m_pictureId);
        index = ArrayWriter.writeInt2(buffer,index,m_fileNameLength);
        // offset of the file name within the command
        index = ArrayWriter.writeInt2(buffer,index,COMMAND_STRUCTURE_SIZE);
        // Skipped when encoding failed; in that case m_utf8FileName may be null.
        if (m_fileNameLength > 0) {
            System.arraycopy(m_utf8FileName,0,buffer,index,m_fileNameLength);
        }
        if (m_vStream != null) {
            m_vStream.writeBytes(buffer,0,commandSize);
        }
    }

}
