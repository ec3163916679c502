/*
 * Decodes H.264 NAL unit data into ARGB pixels using a pluggable H.264 decoder and a YUV-to-ARGB
 * converter, with a lifecycle that moves from UNSTARTED to STARTED and then to STOPPED or ERROR.
 * Start launches both components and then calls SetCsc to ask the decoder whether it will produce
 * ARGB itself. That answer fixes the path used by RenderFrame for the rest of the lifetime. The
 * one-step path has the decoder write ARGB directly. The two-step path decodes into a reused YUV
 * byte array and hands it to the converter. RenderFrame fetches the destination pixels from a
 * caller callback, and this class writes dump files only for a component that reports it cannot
 * write them itself.
 */
package com.pelvaro.graphics;

import com.pelvaro.hdx.client.LogHelper;
import com.pelvaro.hdx.client.util.ValueHolder;

import java.io.FileOutputStream;
import java.nio.IntBuffer;

public class H264ToArgbDecoder {

    /**
     * Single-bit mask (bit 32). It is passed with the class name to LogHelper.initializeLib and to
     * every log call in this class.
     */
    private static final long LOG_H264DECODER = 1L << 32;

    /**
     * Reported by IH264ToYuvDecoder.GetH264DecoderType.
     */
    public enum H264DecoderType {
        NONE, MEDIA_CODEC_TO_SURFACE_VIEW, MEDIA_CODEC_TO_PIXELS, MEDIA_CODEC_TO_GL_SURFACE, CITRIX_ONLINE, CORE_AVC, DUMMY, FFMPEG
    }

    /**
     * Reported by IYuvToArgbColorSpaceConverter.GetH264CscType.
     */
    public enum H264Csc {
        NONE, CITRIX_ONLINE, CORE_AVC, DUMMY, FFMPEG, XBMC
    }

    /**
     * BUFFERED and ERROR from the decoder's H264ToYuv are passed straight back by the two-step
     * path, which then skips conversion and leaves the caller's buffer untouched.
     */
    public enum RenderResult { RENDERED, BUFFERED, ERROR }


    /**
     * Start is allowed only from UNSTARTED, Stop only from STARTED, and RenderFrame only in
     * STARTED. No method leaves STOPPED or ERROR, so an instance cannot be restarted.
     */
    private enum LifetimeState { UNSTARTED, STARTED, STOPPED, ERROR }

    /**
     * Set once in Start from the result of SetCsc. Selects the RenderFrame path.
     */
    private boolean m_bH264DecodingAndCscInOneStep;
    /**
     * Each flag is true when the matching component's CanDumpImagesToFile returned false, so this
     * class writes that dump instead.
     */
    private boolean m_bDumpYuvImages, m_bDumpArgbImages;
    /**
     * YUV 4:2:0 frame buffer, allocated on the first two-step render and reused for every later
     * frame.
     */
    private byte[] m_baYuvImage;
    /**
     * Out-parameter that the decoder fills with the dirty area of the frame it produced. The
     * holder is reused, and its value is reset before each decode.
     */
    private ValueHolder<Region> refDirtyRectsOfRenderedFrame = new ValueHolder<>();

    private int m_iWidth;
    private int m_iHeight;
    private IH264ToYuvDecoder m_H264ToYuvDecoder;
    private IYuvToArgbColorSpaceConverter m_YuvToArgbCsc;

    private LifetimeState m_eState;

    static {
        // Registers this class's log mask once, when the class loads.
        LogHelper.initializeLib("H264ToArgbDecoder", LOG_H264DECODER);
    }

    /**
     * The one-step path calls this before decoding, with the caller's dirty region. The two-step
     * path calls it after decoding, with the decoder's dirty region, which may be null. The
     * returned array must hold at least width*height ints, or the render throws
     * IllegalArgumentException.
     */
    public interface ArgbBufferProvider {
        int[] GetArgbDestinationBuffer(Region dirtyRegion);
    }

    /**
     * IntBuffer variant, usable only on the one-step path. The size check uses capacity(), so the
     * buffer's position and limit are ignored.
     */
    interface ArgbBufferProviderIntBuffer {
        IntBuffer GetArgbDestinationBuffer(Region dirtyRegion);
    }


    /** Creates a new H264ToArgbDecoder instance.
     *
     * @param iWidth
     *            The pixel width of the output images.  Must be a multiple of 2.
     * @param iHeight
     *            The pixel height of the output images. Must be a multiple of 2.
     * @param H264ToYuvDecoder
     *            The H264->YUV decoder to use for the first stage of the decoding/rendering process.
     * @param YuvToArgbCsc
     *            The YUV->ARGB colorspace converter to use for the second stage of the decoding/rendering process.
     *
     */
    public H264ToArgbDecoder( int iWidth, int iHeight, IH264ToYuvDecoder H264ToYuvDecoder, IYuvToArgbColorSpaceConverter YuvToArgbCsc ) {
        LogHelper.logInfo(LOG_H264DECODER, "H264ToArgbDecoder() - top. width: " + iWidth + ", height: " + iHeight +
                " H264ToYuvDecoder: " + ((H264ToYuvDecoder==null) ? "(null)" : H264ToYuvDecoder.getClass().getName()) +
                ", YuvToArgbCsc: " + ((YuvToArgbCsc==null) ? "(null)" : YuvToArgbCsc.getClass().getName()));

        // Each check logs and throws IllegalArgumentException with no message, before any field is
        // assigned. Even sizes keep width*height*3/2 exact, for example 640x480 gives 460800 YUV
        // bytes, while a width of 641 is rejected.
        if( iWidth <= 0 ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - width must be positive");
            throw new IllegalArgumentException();
        }
        else if( (iWidth%2)!=0 ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - width must be a multiple of 2");
            throw new IllegalArgumentException();
        }

        if( iHeight <= 0 ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - height must be a positive number");
            throw new IllegalArgumentException();
        }
        else if( (iHeight%2)!=0 ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - height must be a multiple of 2");
            throw new IllegalArgumentException();
        }

        if( H264ToYuvDecoder==null ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - H264ToYuvDecoder is null");
            throw new IllegalArgumentException();
        }
        if( YuvToArgbCsc==null ) {
            LogHelper.logError(LOG_H264DECODER, "H264ToArgbDecoder() - Invalid argument to H264Decoder.H264Decoder - YuvToArgbCsc is null");
            throw new IllegalArgumentException();
        }


        m_iWidth = iWidth;
        m_iHeight = iHeight;
        m_H264ToYuvDecoder = H264ToYuvDecoder;
        m_YuvToArgbCsc = YuvToArgbCsc;

        // Start must be called before RenderFrame.
        m_eState = LifetimeState.UNSTARTED;
        LogHelper.logDebug(LOG_H264DECODER, "H264ToArgbDecoder() - bottom");
    }


    /**
     * The caller's YUV dump name arrives here as strReserved. It is forwarded to the decoder, and
     * it triggers only a warning because no YUV image exists on this path.
     */
    private boolean RenderFrameInOneStep( byte[]                    h264NaluData,
                                          int                       iLength,
                                          Region                    rgnDirtyRegion,
                                          final ArgbBufferProvider  argbBufferProvider,
                                          String                    strReserved,
                                          String                    strDumpArgbFile ) {
        LogHelper.logDebug( LOG_H264DECODER, "RenderFrameInOneStep() - top." );

        // The buffer is requested before decoding, so the provider sees the caller's dirty region,
        // not the decoder's.
        final int[] argbDstBuffer = argbBufferProvider.GetArgbDestinationBuffer(rgnDirtyRegion);
        if (argbDstBuffer == null || argbDstBuffer.length < m_iWidth*m_iHeight) {
            LogHelper.logError(LOG_H264DECODER, "RenderFrameInOneStep() - ARGB buffer provided is invalid.");
            throw new IllegalArgumentException();
        }

        // A false result returns at once, so no dump is written for a failed frame.
        if( !m_H264ToYuvDecoder.H264ToArgb(
                h264NaluData,
                iLength,
                argbDstBuffer,
                rgnDirtyRegion,
                strReserved,
                strDumpArgbFile) )
            return false;

        // The combined decoder does not hand out the intermediate YUV image, so it cannot be dumped here
        if( m_bDumpYuvImages && strReserved!=null )
            LogHelper.logWarning( LOG_H264DECODER, "RenderFrameInOneStep() - YUV image cannot be dumped to file \"" + strReserved + "\"" );

        // The dump always covers the full width*height pixels, whatever the dirty region.
        if( m_bDumpArgbImages && (strDumpArgbFile!=null) )
            NativeGraphicsLibBase.DumpIntArrayToFile(argbDstBuffer, 0, m_iWidth*m_iHeight, strDumpArgbFile);

        return true;
    }

    /**
     * Same flow as the array variant, except that this variant writes no ARGB dump of its own.
     */
    private boolean RenderFrameInOneStep( byte[]                    h264NaluData,
                                          int                       iLength,
                                          Region                    rgnDirtyRegion,
                                          final ArgbBufferProviderIntBuffer argbBufferProvider,
                                          String                    strReserved,
                                          String                    strDumpArgbFile ) {
        LogHelper.logDebug( LOG_H264DECODER, "RenderFrameInOneStep() - top." );

        IntBuffer argbDstBuffer = argbBufferProvider.GetArgbDestinationBuffer(rgnDirtyRegion);
        // Requires capacity for width*height pixels. For example, 1920x1080 needs at least 2073600
        // ints.
        if (argbDstBuffer == null || argbDstBuffer.capacity() < m_iWidth*m_iHeight) {
            LogHelper.logError(LOG_H264DECODER, "RenderFrameInOneStep() - ARGB buffer provided is invalid.");
            throw new IllegalArgumentException();
        }

        if( !m_H264ToYuvDecoder.H264ToArgb(
                h264NaluData,
                iLength,
                argbDstBuffer,
                rgnDirtyRegion,
                strReserved,
                strDumpArgbFile) )
            return false;

        if( m_bDumpYuvImages && strReserved!=null )
            LogHelper.logWarning( LOG_H264DECODER, "RenderFrameInOneStep() - YUV image cannot be dumped to file \"" + strReserved + "\"" );

        return true;
    }

    /**
     * Decodes into m_baYuvImage first. The destination buffer is requested only if the decoder
     * reports RENDERED.
     */
    private RenderResult RenderFrameInTwoSteps( byte[]                  h264NaluData,
                                                int                     iLength,
                                                Region                  rgnDirtyRegion,
                                                final ArgbBufferProvider    argbBufferProvider,
                                                String                  strDumpYuvFile,
                                                String                  strDumpArgbFile ) {
        LogHelper.logDebug( LOG_H264DECODER, "RenderFrameInTwoSteps() - top." );

        // Full-size luma plane plus two quarter-size chroma planes. For example, 640x480 gives
        // 307200 + 153600 = 460800 bytes.
        if( m_baYuvImage==null )
            m_baYuvImage = new byte[ m_iWidth*m_iHeight*3/2 ];

        // The decoder fills in the dirty rects of the frame it renders
        refDirtyRectsOfRenderedFrame.setValue(null);

        // The caller's region goes in as the buffer region. The decoder reports what it actually
        // changed through refDirtyRectsOfRenderedFrame.
        final RenderResult eH264ToYuvResult = m_H264ToYuvDecoder.H264ToYuv( h264NaluData,
                iLength,
                m_baYuvImage,
                rgnDirtyRegion,
                refDirtyRectsOfRenderedFrame, strDumpYuvFile,  null /*decodingDetailsReserved*/);

        if( eH264ToYuvResult!=RenderResult.RENDERED )
            return eH264ToYuvResult;



        // Dumped before conversion, so the YUV file exists even if conversion then fails.
        if( m_bDumpYuvImages && (strDumpYuvFile!=null) )
            DumpYuvImage( m_baYuvImage, strDumpYuvFile );

        // The provider and converter both get the decoder-reported region. This value is null when
        // the decoder did not set it.
        final int[] argbDstBuffer = argbBufferProvider.GetArgbDestinationBuffer(refDirtyRectsOfRenderedFrame.getValue());
        if (argbDstBuffer == null || argbDstBuffer.length < m_iWidth*m_iHeight) {
            LogHelper.logError(LOG_H264DECODER, "RenderFrameInTwoSteps() - ARGB buffer provided is invalid.");
            throw new IllegalArgumentException();
        }

        // A converter failure maps to ERROR. In that case the ARGB dump below is skipped.
        if( !m_YuvToArgbCsc.YuvToArgb( m_baYuvImage,
                argbDstBuffer,
                refDirtyRectsOfRenderedFrame.getValue(),
                strDumpArgbFile) )
            return RenderResult.ERROR;

        if( m_bDumpArgbImages && (strDumpArgbFile!=null) )
            NativeGraphicsLibBase.DumpIntArrayToFile(argbDstBuffer, 0, m_iWidth*m_iHeight, strDumpArgbFile);

        return RenderResult.RENDERED;

    }

    /**
     * Creates or overwrites the file with the whole YUV array. Any Throwable is caught and logged
     * as a warning, and false is returned, so a dump failure never stops rendering.
     */
    private boolean DumpYuvImage( byte[] baYuvImage, String strDumpYuvFile ) {

        LogHelper.logDebug( LOG_H264DECODER, "H264ToArgbDecoder - Attempting to dump YUV image to file \"" + strDumpYuvFile + "\"" );

        try (FileOutputStream fos = new FileOutputStream(strDumpYuvFile) ) {
            fos.write( baYuvImage );
        }
        catch( Throwable tb ) {
            LogHelper.logWarningThrowable( LOG_H264DECODER, "H264ToArgbDecoder - An exception occurred when dumping YUV image to file \"" + strDumpYuvFile + "\": ", tb );
            return false;
        }

        LogHelper.logVerbose( LOG_H264DECODER, "H264ToArgbDecoder - Successfully dumped YUV image to file \"" + strDumpYuvFile + "\"" );

        return true;

    }


    /**
     * Order: start the decoder, then the converter only if the decoder started, then SetCsc only
     * if both started. Any failure leaves the instance in ERROR and stops the decoder if it was
     * running. Calling Start in any state but UNSTARTED throws IllegalStateException.
     */
    public boolean Start() {
        LogHelper.logInfo( LOG_H264DECODER, "Start() - top" );

        if( m_eState!=LifetimeState.UNSTARTED ) {
            LogHelper.logError( LOG_H264DECODER, "Start() - Decoder instance cannot be started because current state is " + m_eState.toString() );
            throw new IllegalStateException();
        }

        boolean bReturn = m_H264ToYuvDecoder.StartH264Decoding(m_iWidth, m_iHeight);
        if( !bReturn )
            LogHelper.logError( LOG_H264DECODER, "Start() - Failed to start H264-->YUV decoder" );
        // Set even when the decoder failed to start.
        m_bDumpYuvImages = !m_H264ToYuvDecoder.CanDumpImagesToFile();

        boolean bDecoderStarted = bReturn;
        if( bReturn ) {

            // With bReturn false, this step and SetCsc are skipped, and the else branch below
            // runs.
            bReturn = m_YuvToArgbCsc.StartCsc(m_iWidth, m_iHeight);
            if( !bReturn )
                LogHelper.logError( LOG_H264DECODER, "Start() - Failed to initialize H264-->YUV decoder" );
            m_bDumpArgbImages = !m_YuvToArgbCsc.CanDumpImagesToFile();

        }

        // Ask the decoder whether it can perform color-space conversion on its own
        if( bReturn ) {
            // True means the decoder performs conversion itself, so RenderFrame takes the one-step
            // path.
            m_bH264DecodingAndCscInOneStep = m_H264ToYuvDecoder.SetCsc( m_YuvToArgbCsc );
            LogHelper.logInfo( LOG_H264DECODER, "Start() - H264-->YUV decoding and YUV-->ARGB color-space conversion WILL " +
                    ((m_bH264DecodingAndCscInOneStep)?"":"NOT ") + "be performed in one step." );
        }

        if( bReturn )
            m_eState = LifetimeState.STARTED;

        else {
            // Only the decoder is stopped here. The converter either never started or is the part
            // that failed.
            m_eState = LifetimeState.ERROR;
            if( bDecoderStarted )
                m_H264ToYuvDecoder.StopH264Decoding();
        }

        return bReturn;

    }


    /**
     * Stops the decoder, then the converter. It throws IllegalStateException unless the state is
     * STARTED, so a second Stop also throws.
     */
    public void Stop() {

        LogHelper.logInfo( LOG_H264DECODER, "Stop() - top" );

        if( m_eState!=LifetimeState.STARTED ) {
            LogHelper.logError( LOG_H264DECODER, "Stop() - Decoder instance cannot be stopped because current state is " + m_eState.toString() );
            throw new IllegalStateException();
        }

        m_H264ToYuvDecoder.StopH264Decoding();
        m_YuvToArgbCsc.StopCsc();

        m_eState = LifetimeState.STOPPED;

        LogHelper.logDebug( LOG_H264DECODER, "Stop() - bottom" );

    }


    /**
     * Throws IllegalStateException when not STARTED and also for bad NAL input. An iLength of 0
     * passes, while a 100-byte array with iLength 120 or -1 is rejected. Only the first iLength
     * bytes are handed on.
     */
    public RenderResult RenderFrame( byte[]                 h264NaluData,
                                     int                    iLength,
                                     Region                 rgnDirtyRegion,
                                     ArgbBufferProvider     argbBufferProvider,
                                     String                 utf8DumpYuvFile,
                                     String                 utf8DumpArgbFile ) {
        RenderResult eReturn;
        LogHelper.logInfo( LOG_H264DECODER, "RenderFrame() - top.  h264Nalus.length: " + ((h264NaluData==null)?"(null)":h264NaluData.length) + ", iLength: " + iLength +
                ", strDumpYuvFile: " + utf8DumpYuvFile + ", strDumpArgbFile: " + utf8DumpArgbFile);

        if( m_eState!=LifetimeState.STARTED ) {
            LogHelper.logError( LOG_H264DECODER, "RenderFrame() - Frame cannot be rendered because current state is " + m_eState.toString() );
            throw new IllegalStateException();
        }

        if( h264NaluData==null || h264NaluData.length<iLength || iLength<0 ) {
            LogHelper.logError( LOG_H264DECODER, "RenderFrame() - H264 Nalu data is invalid" );
            throw new IllegalStateException();
        }

        // The one-step path's boolean result maps to RENDERED or ERROR. Only the two-step path can
        // yield BUFFERED.
        if( m_bH264DecodingAndCscInOneStep ) {

            boolean bFrameRendered = RenderFrameInOneStep( h264NaluData, iLength, rgnDirtyRegion, argbBufferProvider, utf8DumpYuvFile, utf8DumpArgbFile );
            eReturn = (bFrameRendered) ? RenderResult.RENDERED : RenderResult.ERROR;

        }

        else
            eReturn = RenderFrameInTwoSteps( h264NaluData, iLength, rgnDirtyRegion, argbBufferProvider, utf8DumpYuvFile, utf8DumpArgbFile );

        // Logging only. The result is returned unchanged.
        switch( eReturn ) {
            case RENDERED:
                LogHelper.logInfo( LOG_H264DECODER, "RenderFrame()  - bottom, frame rendered." );
                break;
            case BUFFERED:
                LogHelper.logWarning( LOG_H264DECODER, "RenderFrame()  - bottom, frame buffered." );
                break;
            case ERROR:
                LogHelper.logError( LOG_H264DECODER, "RenderFrame()  - bottom, an error occurred, frame not rendered" );
                break;
            default:
                break;
        }

        return eReturn;
    }

    /**
     * IntBuffer destinations are accepted only when Start found one-step support. Otherwise a bare
     * RuntimeException is thrown after the state and input checks.
     */
    public RenderResult RenderFrame(byte[] h264NaluData,
                                    int iLength,
                                    Region rgnDirtyRegion,
                                    ArgbBufferProviderIntBuffer argbBufferProvider,
                                    String utf8DumpYuvFile,
                                    String utf8DumpArgbFile) {
        RenderResult eReturn;
        LogHelper.logInfo( LOG_H264DECODER, "RenderFrame() - top.  h264Nalus.length: " + ((h264NaluData==null)?"(null)":h264NaluData.length) + ", iLength: " + iLength +
                ", strDumpYuvFile: " + utf8DumpYuvFile + ", strDumpArgbFile: " + utf8DumpArgbFile);

        if( m_eState!=LifetimeState.STARTED ) {
            LogHelper.logError( LOG_H264DECODER, "RenderFrame() - Frame cannot be rendered because current state is " + m_eState.toString() );
            throw new IllegalStateException();
        }

        if( h264NaluData==null || h264NaluData.length<iLength || iLength<0 ) {
            LogHelper.logError( LOG_H264DECODER, "RenderFrame() - H264 Nalu data is invalid" );
            throw new IllegalStateException();
        }

        if( m_bH264DecodingAndCscInOneStep ) {

            boolean bFrameRendered = RenderFrameInOneStep( h264NaluData, iLength, rgnDirtyRegion, argbBufferProvider, utf8DumpYuvFile, utf8DumpArgbFile );
            eReturn = (bFrameRendered) ? RenderResult.RENDERED : RenderResult.ERROR;

        }
        else
            // The IntBuffer path only supports combined decoding and color-space conversion
            throw new RuntimeException();

        // Only RENDERED or ERROR can reach this switch, since this path never produces BUFFERED.
        switch( eReturn ) {
            case RENDERED:
                LogHelper.logInfo( LOG_H264DECODER, "RenderFrame()  - bottom, frame rendered." );
                break;
            case BUFFERED:
                LogHelper.logWarning( LOG_H264DECODER, "RenderFrame()  - bottom, frame buffered." );
                break;
            case ERROR:
                LogHelper.logError( LOG_H264DECODER, "RenderFrame()  - bottom, an error occurred, frame not rendered" );
                break;
            default:
                break;
        }

        return eReturn;
    }
}
