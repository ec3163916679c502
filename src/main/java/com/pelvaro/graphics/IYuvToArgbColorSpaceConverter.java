/*
 * Second-stage converter contract. H264ToArgbDecoder calls StartCsc, then YuvToArgb per frame with
 * the decoder's dirty region, then StopCsc. When CanDumpImagesToFile returns false,
 * H264ToArgbDecoder dumps the ARGB pixels itself.
 */
package com.pelvaro.graphics;

public interface IYuvToArgbColorSpaceConverter {

    public static final int RESOLUTIONUNSPECIFIED = 0;

    public H264ToArgbDecoder.H264Csc GetH264CscType();

    public boolean YuvToArgb( byte[] baYuv, int[] iaArgbDst, Region regionDirty, String bufferDump );

    public boolean StartCsc(int iWidth, int iHeight);

    public void StopCsc();

    public boolean SupportsCscOnThisDevice(H264ToArgbDecoder.H264DecoderType eH264DecoderType_in, int iWidth_in, int iHeight_in);

    public boolean CanDumpImagesToFile();

}
