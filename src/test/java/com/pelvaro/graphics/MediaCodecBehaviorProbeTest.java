package com.pelvaro.graphics;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.Resources;
import android.media.MediaCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = MediaCodecBehaviorProbeTest.CountingMediaCodec.class)
public class MediaCodecBehaviorProbeTest {

    /** The platform's codec, counting the instances released. */
    @Implements(MediaCodec.class)
    public static class CountingMediaCodec extends ShadowMediaCodec {
        static int released;

        @Implementation
        protected void native_release() {
            released++;
        }
    }

    /** A probe without stretching decodes its one-frame clip, reads the decoder as not buffering, and releases it. */
    @Test
    public void aProbeRunReleasesItsDecoder() {
        ShadowMediaCodec.addDecoder("probe.avc", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
        Resources base = RuntimeEnvironment.getApplication().getResources();
        Activity activity = new Activity() {
            @Override
            public Resources getResources() {
                return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                    @Override
                    public InputStream openRawResource(int id) {
                        return new ByteArrayInputStream(new byte[1508]); // the one-frame clip's size
                    }
                };
            }
        };
        CountingMediaCodec.released = 0;
        MediaCodecHelpers.MediaCodecBehavior result = new MediaCodecBehaviorProbe(activity, "probe.avc", false).Probe("probe.avc");
        assertEquals(MediaCodecPrefs.TriStatePref.FALSE, result.buffering);
        assertEquals(1, CountingMediaCodec.released);
    }
}
