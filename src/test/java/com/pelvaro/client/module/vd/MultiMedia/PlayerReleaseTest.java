package com.pelvaro.client.module.vd.MultiMedia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * A player's release takes its video view off the screen and returns, also when the UI thread runs
 * the posted removal before the releasing thread starts to wait (the views here run it at once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PlayerReleaseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void streamPlayerReleaseReturns() throws Exception {
        releaseReturns(new StreamPlayer(1, 1), new ClipSurfaceView(context, null) {
            @Override
            public boolean post(Runnable action) {
                action.run();
                return true;
            }
        });
    }

    @Test
    public void urlPlayerReleaseReturns() throws Exception {
        releaseReturns(new UrlPlayer(1, 1), new VideoView(context) {
            @Override
            public boolean post(Runnable action) {
                action.run();
                return true;
            }
        });
    }

    private void releaseReturns(Player player, View view) throws Exception {
        new FrameLayout(context).addView(view);
        java.lang.reflect.Field videoView = player.getClass().getDeclaredField("mVideoView");
        videoView.setAccessible(true);
        videoView.set(player, view);
        Thread releasing = new Thread(player::release);
        releasing.setDaemon(true);
        releasing.start();
        releasing.join(5000);
        assertFalse(releasing.isAlive());
        assertNull(view.getParent());
    }
}
