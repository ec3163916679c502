/*
 * Builds protocol format blocks by hand, passes each one with a format GUID to
 * MediaFormatMap.getMediaFormat, and checks the keys of the resulting MediaFormat. An unrecognised
 * GUID must give null. MimeTypeMap's subtype lookup is checked alongside.
 */
package com.pelvaro.client.module.vd.MultiMedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.ByteBuffer;

/**
 * A stream's media type from the host (format GUID plus format block) becomes the decoder's
 * MediaFormat.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class MediaFormatMapTest {

    @Test
    public void rawAacWaveFormatCarriesItsAudioSpecificConfig() {
        ProtocolTypes.WAVEFORMATEX wave = new ProtocolTypes.WAVEFORMATEX();
        wave.sampleRate = 255;          // the format tag: raw AAC
        wave.channelCount = 2;
        wave.bytesPerSecond = 48000;
        ProtocolTypes.AudioSpecificConfig config = new ProtocolTypes.AudioSpecificConfig();
        // These two bytes are expected back unchanged as csd-0, the codec-specific data buffer
        // that MediaCodec reads.
        config.specificConfig = new byte[] {0x11, (byte) 0x90};
        wave.extraData = config;

        MediaFormat format = MediaFormatMap.getMediaFormat(new byte[16],
                ProtocolConstants.Guids.parse("05589F81-C356-11CE-BF01-00AA0055595A"), wave);

        assertEquals(2, format.getInteger(MediaFormat.KEY_CHANNEL_COUNT));
        // The sample rate is expected to equal the value set in bytesPerSecond.
        assertEquals(48000, format.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(ByteBuffer.wrap(config.specificConfig), format.getByteBuffer("csd-0"));
    }

    @Test
    public void videoInfoGivesFrameSizeAndUnknownFormatGivesNothing() {
        ProtocolTypes.VIDEOINFOHEADER video = new ProtocolTypes.VIDEOINFOHEADER();
        // Width and height are expected straight from the bitmap header's biWidth and biHeight.
        video.bitmapInfoHeader.biWidth = 640;
        video.bitmapInfoHeader.biHeight = 480;

        MediaFormat format = MediaFormatMap.getMediaFormat(new byte[16], ProtocolConstants.FORMAT_VideoInfo, video);

        assertEquals(640, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
        // Sixteen bytes that match no known format GUID yield null rather than a partial format,
        // even though the header is valid.
        assertNull(MediaFormatMap.getMediaFormat(new byte[16], new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16}, video));
        assertEquals("video/avc", MimeTypeMap.getMimeTypeFromMediaType(ProtocolConstants.MEDIASUBTYPE_H264_U));
        // A known subtype with no MIME mapping also yields null.
        assertNull(MimeTypeMap.getMimeTypeFromMediaType(ProtocolConstants.MEDIASUBTYPE_CtxProxyStream));
    }
}
