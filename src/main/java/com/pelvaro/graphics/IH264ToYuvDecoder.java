/*
 * Contract for the first decoding stage driven by H264ToArgbDecoder: StartH264Decoding and
 * StopH264Decoding bracket per-frame calls. H264ToYuv fills a caller YUV buffer and reports the
 * dirty region through a ValueHolder. After SetCsc returns true, H264ToArgb is called instead and
 * writes ARGB pixels directly.
 */
package com.pelvaro.graphics;

import com.pelvaro.hdx.client.util.ValueHolder;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.List;

public interface IH264ToYuvDecoder {

    /**
     * Integer codes for the layout of chroma samples in a YUV 4:2:0 image.
     */
    public static final int YUV420PIXELARRANGEMENT_NONE = 0;
    public static final int YUV420PIXELARRANGEMENT_CHROMASSEPARATE = 1;
    public static final int YUV420PIXELARRANGEMENT_CHROMASINTERSPERSEDBYLINE = 2;
    public static final int YUV420PIXELARRANGEMENT_CHROMASINTERSPERSEDBYSAMPLE = 3;


    public H264ToArgbDecoder.H264DecoderType GetH264DecoderType();

    public boolean SupportsH264DecodingOnThisDevice( int iWidth, int iHeight, int iRequiredCapabilities, List<String> astrDebugInfo_inout );

    public boolean StartH264Decoding( int iWidth, int iHeight );

    public void StopH264Decoding();





    /**
     * When false, H264ToArgbDecoder writes the YUV dump itself after a two-step decode.
     */
    public boolean CanDumpImagesToFile();

    public int GetYuvHeightAllignment();

    public int GetStride( int iWhichPlane );

    /**
     * The return value decides, once in Start, whether H264ToArgb or H264ToYuv is used for every
     * frame.
     */
    public boolean SetCsc( IYuvToArgbColorSpaceConverter argbCsc );
    public H264ToArgbDecoder.RenderResult H264ToYuv(byte[] baH264, int iH264Bytes, ByteBuffer bbYuv, Region regionBuffer, ValueHolder<Region> dirtyRegion, String strDump, DecodingDetails decodingDetailsReserved);
    /**
     * H264ToArgbDecoder calls this with null details and a holder whose value it has reset to
     * null.
     */
    public H264ToArgbDecoder.RenderResult H264ToYuv( byte[] baH264, int iH264Bytes, byte[] baYuv, Region regionBuffer, ValueHolder<Region> dirtyRegion, String strDump, DecodingDetails decodingDetailsReserved);
    public boolean H264ToArgb(byte[] baH264, int iH264Bytes, IntBuffer ibArgbOut, Region regionDirty, String strDumpYuv, String strDumpArgb);
    public boolean H264ToArgb(byte[] baH264, int iH264Bytes, int[] ibArgbOut, Region regionDirty, String strDumpYuv, String strDumpArgb);



    /**
     * Carries a pixel-arrangement code and a stride. H264ToArgbDecoder passes null in its place.
     */
    public class DecodingDetails {

        private int iePixelArrangement;
        private int iStride;


        public int getIePixelArrangement() { return iePixelArrangement; }
        int getiStride() { return iStride; }
    }

}
