/*
 * Turns a format type GUID, a media subtype GUID and a decoded format block into an Android
 * MediaFormat. It matches the format type, then casts the block to the structure that type
 * carries. Video formats reduce to the width and height of their bitmap header. Wave formats set
 * channel count, rate and bit-rate fields and possibly ADTS or codec config. AMR-NB byte blocks
 * get fixed values. GUID_NULL or an unrecognised format type yields null.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import android.annotation.TargetApi;
import android.media.MediaFormat;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.logging2.Logger2;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class MediaFormatMap implements ProtocolConstants
{
    private static final String LOG_CAT = "MMA: MediaFormatMap";

    /**
     * Each branch casts formatBlock without checking, so the caller must pass the structure that
     * matches formatType; any other object throws ClassCastException.
     */
    public static MediaFormat getMediaFormat(byte[] subType, byte[] formatType, Object formatBlock)
    {
        MediaFormat mediaFormat = new MediaFormat();
        
        if (Arrays.equals(formatType, GUID_NULL))
        {
            Logger2.debug(LOG_CAT, "formatType=GUID_NULL");
        }
        else if (Arrays.equals(formatType, FORMAT_None))
        {
            // For FORMAT_None the result is a MediaFormat with no keys set, not null, unless the
            // subtype is AMR-NB. The byte block itself is never read.
            getMediaFormatFrom_ByteArray(mediaFormat, subType, (byte[]) formatBlock);
            return mediaFormat;
        }
        else if (Arrays.equals(formatType, FORMAT_VideoInfo))
        {
            getMediaFormatFrom_VIDEOINFOHEADER(mediaFormat, subType, (ProtocolTypes.VIDEOINFOHEADER) formatBlock);
            return mediaFormat;
        }
        else if (Arrays.equals(formatType, FORMAT_VideoInfo2))
        {
            getMediaFormatFrom_VIDEOINFOHEADER2(mediaFormat, subType, (ProtocolTypes.VIDEOINFOHEADER2) formatBlock);
            return mediaFormat;
        }
        else if (Arrays.equals(formatType, FORMAT_MPEGVideo))
        {
            getMediaFormatFrom_MPEG1VIDEOINFO(mediaFormat, subType, (ProtocolTypes.MPEG1VIDEOINFO) formatBlock);
            return mediaFormat;
        }
        else if (Arrays.equals(formatType, FORMAT_MPEG2Video))
        {
            getMediaFormatFrom_MPEG2VIDEOINFO(mediaFormat, subType, (ProtocolTypes.MPEG2VIDEOINFO) formatBlock);
            return mediaFormat;
        }
        else if (Arrays.equals(formatType, FORMAT_WaveFormatEx))
        {
            getMediaFormatFrom_WAVEFORMATEX(mediaFormat, subType, (ProtocolTypes.WAVEFORMATEX) formatBlock);
            return mediaFormat;
        }
        else
        {
            Logger2.debug(LOG_CAT, "unrecognize format type guid, guid=" + Arrays.toString(formatType));
        }

        return null;
    }
    
    private static void getMediaFormatFrom_BITMAPINFOHEADER(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.BITMAPINFOHEADER header)
    {
        mediaFormat.setInteger(MediaFormat.KEY_WIDTH, header.biWidth);
        mediaFormat.setInteger(MediaFormat.KEY_HEIGHT, header.biHeight);
    }
    
    private static void getMediaFormatFrom_ByteArray(MediaFormat mediaFormat, byte[] subType, byte[] block)
    {
        if (Arrays.equals(subType, MEDIASUBTYPE_AMR_NB_AUDIO))
        {
            // AMR-NB: fixed 8 kHz mono
            mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000);
            mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
        }
    }
    
    /**
     * The MPEG1 and MPEG2 wrappers delegate to their embedded header, which in turn uses only its
     * bitmap header, so every video path sets just width and height.
     */
    private static void getMediaFormatFrom_MPEG1VIDEOINFO(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.MPEG1VIDEOINFO header)
    {
        getMediaFormatFrom_VIDEOINFOHEADER(mediaFormat, subType, header.header);
    }
    
    private static void getMediaFormatFrom_MPEG2VIDEOINFO(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.MPEG2VIDEOINFO header)
    {
        getMediaFormatFrom_VIDEOINFOHEADER2(mediaFormat, subType, header.header);
    }
    
    private static void getMediaFormatFrom_VIDEOINFOHEADER(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.VIDEOINFOHEADER header)
    {
        getMediaFormatFrom_BITMAPINFOHEADER(mediaFormat, subType, header.bitmapInfoHeader);
    }
    
    private static void getMediaFormatFrom_VIDEOINFOHEADER2(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.VIDEOINFOHEADER2 header)
    {
        getMediaFormatFrom_BITMAPINFOHEADER(mediaFormat, subType, header.bitmapInfoHeader);
    }
    
    private static void getMediaFormatFrom_WAVEFORMATEX(MediaFormat mediaFormat, byte[] subType, ProtocolTypes.WAVEFORMATEX format)
    {
        mediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, format.channelCount);
        mediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, format.bytesPerSecond);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, format.blockAlign);
        
        // The format's sampleRate field decides how extraData is read. 5648 reads a HEAACWAVEINFO
        // and sets the ADTS flag when its payloadType is 1. 255 reads an AudioSpecificConfig whose
        // bytes become the csd-0 codec config.
        if (format.sampleRate == 65534)
        {
            ProtocolTypes.WAVEFORMATEXTENSIBLE waveExt = (ProtocolTypes.WAVEFORMATEXTENSIBLE) format.extraData;
        }
        
        if (format.sampleRate == 5648)
        {
            ProtocolTypes.HEAACWAVEINFO waveInfo = (ProtocolTypes.HEAACWAVEINFO) format.extraData;
            if(waveInfo.payloadType == 1)
                mediaFormat.setInteger(MediaFormat.KEY_IS_ADTS, 1);
        }
        
        if (format.sampleRate == 255)
        {
        	ProtocolTypes.AudioSpecificConfig asc = (ProtocolTypes.AudioSpecificConfig) format.extraData;
        	
        	// The config bytes go into a buffer sized exactly to them, then rewind moves the
        	// position back to 0. Without the rewind the position would sit at the end and the
        	// buffer would read as empty.
        	ByteBuffer bb = ByteBuffer.allocate(asc.specificConfig.length);
        	bb.put(asc.specificConfig);
        	bb.rewind();

        	mediaFormat.setByteBuffer("csd-0", bb);
        }
    }
}
