/*
 * Decodes a host request to capture audio. initialise reads, in order, an 8-byte capture id,
 * 2-byte quality, 2-byte encoding and 4-byte duration limit after the header. The getters expose
 * these values, and toString turns quality and encoding codes into names for logging.
 */
package com.pelvaro.client.module.vd.mobilevc.commands;

import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

public class MRVCCmdCaptureAudioRequest implements MRVCHost2ClientCommand {

    private VdCommandHeader m_commandHeader;
    /**
     * Kept as a long because it is read with readLong8; toString prints it in hex.
     */
    private long m_captureId;
    /**
     * Expected to be one of 0, 25, 50, 75 or 100; any other value is still stored and only flagged
     * as invalid in toString.
     */
    private int m_quality;
    /**
     * Codes 0 to 7 have names in toString; other values are stored without checks.
     */
    private int m_encoding;
    private int m_durationLimit;

    public MRVCCmdCaptureAudioRequest() {
    }

    public long getCaptureId()
    {
        return m_captureId;
    }

    public int getDurationLimit()
    {
        return m_durationLimit;
    }

    public int getEncoding()
    {
        return m_encoding;
    }

    public int getQuality()
    {
        return m_quality;
    }

    public VdCommandHeader getVdCommandHeader()
    {
        return m_commandHeader;
    }

    /**
     * Consumes 16 bytes after the header; the fields must be read in this order because the wire
     * format has no tags.
     */
    public void initialise(VdCommandHeader commandHeader, VirtualStream vStream) throws EOFException
    {
        m_commandHeader = commandHeader;
        // An EOFException at any read leaves the fields read so far already set.
        m_captureId = vStream.readLong8();
        m_quality = vStream.readInt2();
        m_encoding = vStream.readInt2();
        m_durationLimit = vStream.readInt4();
    }

    @Override
    public String toString() {
        StringBuffer cmdString = new StringBuffer();
        cmdString.append("CMD_CAPTURE_AUDIO_REQUEST ");

        cmdString.append("captureId=");
        // Hex output drops leading zeros, so id 0x00000000000000FF prints as "ff".
        cmdString.append(Long.toHexString(m_captureId));

        cmdString.append("; quality=");
        // Quality names only the exact values 0, 25, 50, 75 and 100; an in-between value such as
        // 60 is logged as invalid with its number rather than being rounded.
        switch (m_quality)
        {
            case 0 :
                cmdString.append("CMP_CAPTURE_QUALITY_DEFAULT");
                break;
            case 25:
                cmdString.append("CMP_CAPTURE_QUALITY_LOW");
                break;
            case 50 :
                cmdString.append("CMP_CAPTURE_QUALITY_MEDIUM");
                break;
            case 75 :
                cmdString.append("CMP_CAPTURE_QUALITY_HIGH");
                break;
            case 100 :
                cmdString.append("CMP_CAPTURE_QUALITY_MAXIMUM");
                break;
            default :
                cmdString.append("*****INVALID***** " + m_quality);
                break;
        }

        cmdString.append("; encoding=");
        // Each code from 0 to 7 maps to one encoding name; any other value, such as 8, is logged
        // as invalid with its number.
        switch (m_encoding)
        {
            case 0 :
                cmdString.append("CMP_AUDIO_ENCODING_DEFAULT");
                break;
            case 1 :
                cmdString.append("CMP_AUDIO_ENCODING_MPEG4");
                break;
            case 2 :
                cmdString.append("CMP_AUDIO_ENCODING_MP3");
                break;
            case 3 :
                cmdString.append("CMP_AUDIO_ENCODING_3GPP");
                break;
            case 4 :
                cmdString.append("CMP_AUDIO_ENCODING_WAV");
                break;
            case 5 :
                cmdString.append("CMP_AUDIO_ENCODING_AAC_ADTS");
                break;
            case 6 :
                cmdString.append("CMP_AUDIO_ENCODING_AMR_NB");
                break;
            case 7 :
                cmdString.append("CMP_AUDIO_ENCODING_AMR_WB");
                break;
            default:
                cmdString.append("*****INVALID***** " + m_encoding);
                break;
        }
        cmdString.append("; durationLimit=");
        // Printed as a raw number; this code applies no unit and no range check.
        cmdString.append(m_durationLimit);
        return cmdString.toString();
    }
}
