package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.pelvaro.client.module.vd.audio.AudioVirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;
import com.pelvaro.hdx.client.icaprofile.ICAProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.ByteArrayOutputStream;

/**
 * The audio job: the host offers formats, the driver answers with those it can play, opens the
 * speaker with the chosen one and takes a data packet, acking commands and data as it goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AudioFormatNegotiationTest {

    /** The channel's side of the wire, as the winstation driver would queue it. */
    static class CapturedStream extends VirtualStream {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        CapturedStream() {
            super(1, null, 4096, false, false);
        }

        @Override
        public void writeBytes(byte[] bytes, int offset, int length) {
            written.write(bytes, offset, length);
        }

        byte[] take() {
            byte[] b = written.toByteArray();
            written.reset();
            return b;
        }
    }

    private static byte[] bytes(int... v) {
        byte[] b = new byte[v.length];
        for (int i = 0; i < v.length; i++) b[i] = (byte) v[i];
        return b;
    }

    /** An audio driver with the default settings, its channel writing to the stream. */
    private static VirtualDriver channelWithDefaults(Context context, CapturedStream stream) throws Exception {
        AudioVirtualDriver driver = new AudioVirtualDriver();
        driver.initialize(key -> null);
        driver.setContext(context);
        VirtualDriver channel = driver;
        channel.vStream = stream;
        return channel;
    }

    @Test
    public void capInfoOpenAndWriteAreAnsweredAndAcked() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CapturedStream stream = new CapturedStream();
        VirtualDriver channel = channelWithDefaults(context, stream);

        // Request cap info for the speaker: 3 formats (Vorbis q2 stereo, Speex mono, an unknown 7).
        byte[] capInfo = bytes(0x05, 1, 6, 0, 3, 0, 4, 0, 0x22, 0, 5, 0, 0x10, 0, 7, 0, 0, 0);
        stream.consumeData(capInfo, 0, capInfo.length);
        channel.processCommand();
        assertArrayEquals(bytes(0x82, 1, 6, 0, 2, 0, 4, 0, 0x22, 0, 5, 0, 0x10, 0,
                0x80, 1, 0, 1, 0, 0x80, 2, 0, 1, 0), stream.take());

        // Open the speaker with Vorbis: audio focus is asked for and the command acked.
        byte[] open = bytes(0x01, 1, 4, 0, 0x22, 0, 0, 0, 0, 0);
        stream.consumeData(open, 0, open.length);
        channel.processCommand();
        assertArrayEquals(bytes(0x80, 1, 0, 1, 0), stream.take());
        ShadowAudioManager audio = Shadow.extract(context.getSystemService(Context.AUDIO_SERVICE));
        assertNotNull(audio.getLastAudioFocusRequest());

        // A write of 16 encoded bytes goes to the decoder; command and data buffer are acked.
        byte[] write = new byte[8 + 16];
        System.arraycopy(bytes(0x03, 1, 8, 0, 16, 0, 0, 0), 0, write, 0, 8);
        stream.consumeData(write, 0, write.length);
        channel.processCommand();
        assertArrayEquals(bytes(0x80, 1, 0, 1, 0, 0x80, 2, 0, 1, 0), stream.take());
    }

    @Test
    public void closingTheMicrophoneKeepsTheSpeakerAudioFocus() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        CapturedStream stream = new CapturedStream();
        VirtualDriver channel = channelWithDefaults(context, stream);

        // Open the speaker with Vorbis, then close the microphone (device 2).
        byte[] openAndClose = bytes(0x01, 1, 4, 0, 0x22, 0, 0, 0, 0, 0, 0x02, 2);
        stream.consumeData(openAndClose, 0, openAndClose.length);
        channel.processCommand();
        channel.processCommand();
        ShadowAudioManager audio = Shadow.extract(context.getSystemService(Context.AUDIO_SERVICE));
        assertNull(audio.getLastAbandonedAudioFocusListener());
    }

    @Test
    public void microphoneCapInfoWithRecordingOffIsAnsweredWithNoFormat() throws Exception {
        AudioVirtualDriver driver = new AudioVirtualDriver();
        driver.initialize(key -> ICAProfile.audioSettingKey.equals(key) ? "0" : null);
        VirtualDriver channel = driver;
        CapturedStream stream = new CapturedStream();
        channel.vStream = stream;

        // Request cap info for the microphone (device 2): one format, Speex mono.
        byte[] capInfo = bytes(0x05, 2, 6, 0, 1, 0, 5, 0, 0x10, 0);
        stream.consumeData(capInfo, 0, capInfo.length);
        channel.processCommand();
        assertArrayEquals(bytes(0x82, 2, 6, 0, 0, 0, 0x80, 1, 0, 1, 0, 0x80, 2, 0, 1, 0), stream.take());
    }
}
