/*
 * Capture capability describing picture, video and audio support through seven integers: a capture
 * flag word plus a flag word and an encoding mask for each of audio, picture and video.
 * createFromStream and serialize use the same field order, 2 bytes for each flag word and 4 for
 * each encoding, after a capability header of size 24. Instances are mutable through setters, and
 * toString turns the known bits of every field into names.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * This class represents info about a capture capability
 */
public class MRVCCapCapture extends WireCap {

    /**
     * The payload after the header is 20 bytes, four 2-byte flag words and three 4-byte encodings;
     * this constant must change with the field layout.
     */
    private static final int CAP_SIZE = 0x0018;

    /**
     * Each encoding is read right after its own flag word, in the order capture, audio, picture,
     * video; serialize must keep this order.
     */
    public static MRVCCapCapture createFromStream(VirtualStream stream) throws EOFException {
        MRVCCapCapture capNet = new MRVCCapCapture();
        capNet.m_captureFlags = stream.readInt2();
        capNet.m_audioFlags = stream.readInt2();
        capNet.m_audioEncoding = stream.readInt4();
        capNet.m_pictureFlags = stream.readInt2();
        capNet.m_pictureEncoding = stream.readInt4();
        capNet.m_videoFlags = stream.readInt2();
        capNet.m_videoEncoding = stream.readInt4();
        return capNet;
    }

    /**
     * All fields start at zero, so a new instance with no setters called serializes an all-zero
     * payload.
     */
    private int m_audioEncoding = 0;

    private int m_audioFlags = 0;

    private int m_captureFlags = 0;

    private int m_pictureEncoding = 0;

    private int m_pictureFlags = 0;

    private int m_videoEncoding = 0;

    private int m_videoFlags = 0;

    public int getAudioEncoding() {
        return m_audioEncoding;
    }

    public int getAudioFlags() {
        return m_audioFlags;
    }

    public int getCaptureFlags() {
        return m_captureFlags;
    }

    public int getPictureEncoding() {
        return m_pictureEncoding;
    }

    public int getPictureFlags() {
        return m_pictureFlags;
    }

    public int getVideoEncoding() {
        return m_videoEncoding;
    }

    public int getVideoFlags() {
        return m_videoFlags;
    }

    /**
     * Writes the fields in the order createFromStream reads them, so reading these bytes back
     * fills the same fields.
     */
    @Override
    public int serialize(byte[] dest, int offset) {
        offset = VDCapHead.serialize(dest, offset, MrVcConstants.CAPID_CAPTURE, CAP_SIZE);
        offset = ArrayWriter.writeInt2(dest, offset, m_captureFlags);
        offset = ArrayWriter.writeInt2(dest, offset, m_audioFlags);
        offset = ArrayWriter.writeInt4(dest, offset, m_audioEncoding);
        offset = ArrayWriter.writeInt2(dest, offset, m_pictureFlags);
        offset = ArrayWriter.writeInt4(dest, offset, m_pictureEncoding);
        offset = ArrayWriter.writeInt2(dest, offset, m_videoFlags);
        offset = ArrayWriter.writeInt4(dest, offset, m_videoEncoding);
        return offset;
    }

    public void setAudioEncoding(int audioEncoding) {
        this.m_audioEncoding = audioEncoding;
    }

    public void setAudioFlags(int audioFlags) {
        this.m_audioFlags = audioFlags;
    }

    public void setCaptureFlags(int captureFlags) {
        this.m_captureFlags = captureFlags;
    }

    public void setPictureEncoding(int pictureEncoding) {
        this.m_pictureEncoding = pictureEncoding;
    }

    public void setPictureFlags(int pictureFlags) {
        this.m_pictureFlags = pictureFlags;
    }

    public void setVideoEncoding(int videoEncoding) {
        this.m_videoEncoding = videoEncoding;
    }

    public void setVideoFlags(int videoFlags) {
        this.m_videoFlags = videoFlags;
    }

    /**
     * @see Object#toString()
     */
    @Override
    public String toString() {
        // Sections appear as capture, audio flags, audio encoding, video flags, video encoding,
        // picture flags, picture encoding, which is not the wire order; within each, known bits
        // are named in a fixed order, unknown bits are skipped and each name ends with a space.
        StringBuilder sb = new StringBuilder();
        sb.append("CAPID_CAPTURE Capture Flags = ");

        if((m_captureFlags & 1) != 0){
            sb.append("CMP_CAPTURE_PICTURE_SUPPORT ");
        }

        if((m_captureFlags & 2) != 0){
            sb.append("CMP_CAPTURE_VIDEO_SUPPORT ");
        }

        if((m_captureFlags & 4) != 0){
            sb.append("CMP_CAPTURE_AUDIO_SUPPORT ");
        }

        sb.append("Audio Flags = ");

        // Bit 2 is listed before bit 1 here, so audio flags of 3 print the duration name first.
        if((m_audioFlags & 2) != 0){
            sb.append("CAPTURE_AUDIO_SET_DURATION ");
        }

        if((m_audioFlags & 1) != 0) {
            sb.append("CAPTURE_AUDIO_SET_QUALITY ");
        }

        sb.append("Audio Encoding = ");

        // Names follow listing order rather than bit value: an encoding of 0x12 prints the AAC
        // ADTS entry before MP3.
        if((m_audioEncoding & 4) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_3GPP ");
        }

        if((m_audioEncoding & 0x10) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_AAC_ADTS ");
        }

        if((m_audioEncoding & 0x20) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_AMR_NB ");
        }

        if((m_audioEncoding & 0x40) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_AMR_WB ");
        }

        if((m_audioEncoding & 2) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_MP3 ");
        }

        if((m_audioEncoding & 1) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_MPEG4 ");
        }

        if((m_audioEncoding & 8) != 0){
            sb.append("CAPTURE_AUDIO_ENCODING_WAV ");
        }

        sb.append("Video Flags = ");

        // Video flags name bits 1 through 8, again not in bit order.
        if((m_videoFlags & 4) != 0){
            sb.append("CAPTURE_VIDEO_SET_DEFAULT_CAMERA ");
        }

        if((m_videoFlags & 8) != 0){
            sb.append("CAPTURE_VIDEO_SET_DURATION ");
        }

        if((m_videoFlags & 1) != 0){
            sb.append("CAPTURE_VIDEO_SET_QUALITY ");
        }

        if((m_videoFlags & 2) != 0){
            sb.append("CAPTURE_VIDEO_SET_RESOLUTION ");
        }

        sb.append("Video Encoding = ");

        // Video encoding names bits 1 through 8, checked from the highest bit down.
        if((m_videoEncoding & 8) != 0){
            sb.append("CAPTURE_VIDEO_ENCODING_3GPP ");
        }

        if((m_videoEncoding & 4) != 0){
            sb.append("CAPTURE_VIDEO_ENCODING_H263 ");
        }

        if((m_videoEncoding & 2) != 0){
            sb.append("CAPTURE_VIDEO_ENCODING_H264 ");
        }

        if((m_videoEncoding & 1) != 0) {
            sb.append("CAPTURE_VIDEO_ENCODING_MPEG4 ");
        }

        sb.append("Picture Flags = ");

        // Picture flags name bits 1 through 0x10; bits 8 and 0x10 carry the thumbnail names.
        if((m_pictureFlags & 4) != 0){
            sb.append("CAPTURE_PICTURE_SET_DEFAULT_CAMERA ");
        }

        if((m_pictureFlags & 1) != 0){
            sb.append("CAPTURE_PICTURE_SET_QUALITY ");
        }

        if((m_pictureFlags & 2) != 0){
            sb.append("CAPTURE_PICTURE_SET_RESOLUTION ");
        }

        if((m_pictureFlags & 8) != 0){
            sb.append("CAPTURE_PICTURE_CREATE_THUMBNAIL ");
        }

        if((m_pictureFlags & 0x10) != 0){
            sb.append("CAPTURE_PICTURE_CUSTOM_THUMBNAIL ");
        }

        sb.append("Picture Encoding = ");

        // Only bits 1 and 2 of the picture encoding are named.
        if((m_pictureEncoding & 1) != 0){
            sb.append("CAPTURE_PICTURE_FORMAT_JPEG ");
        }

        if((m_pictureEncoding & 2) != 0){
            sb.append("CAPTURE_PICTURE_FORMAT_PNG ");
        }
        
        return sb.toString();
    }

	/**
	 * Every field has a fixed width, so the size is constant whatever the values.
	 */
	@Override
	public int getSize() {
		return CAP_SIZE;
	}
}
