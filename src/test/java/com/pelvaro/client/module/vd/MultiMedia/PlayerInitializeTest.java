package com.pelvaro.client.module.vd.MultiMedia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A stream player whose thread cannot set up its decoder, track or view makes initialize throw
 * instead of blocking the caller.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerInitializeTest {

    @Test
    public void sixChannelAudioInitializeThrows() throws Exception {
        // 5.1 audio has no track channel mask (CHANNEL_OUT_DEFAULT), so the track cannot be made.
        StreamPlayer player = new StreamPlayer(1, 1);
        player.setMimeType("audio/mp4a-latm");
        player.setFormat(MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 6));
        initializeThrows(player, RuntimeEnvironment.getApplication());
    }

    private void initializeThrows(Player player, Context context) throws Exception {
        Throwable[] thrown = {null};
        Thread initializing = new Thread(() -> {
            try {
                player.initialize(context);
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        initializing.setDaemon(true);
        initializing.start();
        initializing.join(5000);
        assertFalse(initializing.isAlive());
        assertTrue(String.valueOf(thrown[0]), thrown[0] instanceof DriverException);
    }
}
