package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SessionEventThreadTest {
    private final BasicViewportSource source = new BasicViewportSource();

    @After
    public void stopSource() {
        source.stop();
    }

    /** Size requests within the throttle window reach the session once, with the latest size, on the event thread. */
    @Test
    public void throttledSizeRequestsSendOnlyTheLatestSize() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        CountDownLatch delivered = new CountDownLatch(1);
        SessionSizeRequester requester = SessionSizeRequester.SessionSizeRequesters.throttled(
                (w, h, preferMedia, left, top) -> {
                    sent.add(w + "x" + h + "@" + Thread.currentThread().getName());
                    delivered.countDown();
                },
                source, new Handler(Looper.getMainLooper()), () -> true, 500L);
        source.start();

        requester.requestSize(800, 600, false, 0, 0);
        requester.requestSize(1024, 768, false, 0, 0);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        delivered.await(60, TimeUnit.SECONDS);
        assertEquals(List.of("1024x768@SessionEvents"), sent);
    }

    /** The same size as the last one sent is not sent again. */
    @Test
    public void unchangedSizeIsNotSentAgain() throws Exception {
        List<String> sent = new CopyOnWriteArrayList<>();
        SessionSizeRequester requester = SessionSizeRequester.SessionSizeRequesters.throttled(
                (w, h, preferMedia, left, top) -> sent.add(w + "x" + h),
                source, new Handler(Looper.getMainLooper()), () -> false, 500L);
        source.start();

        requester.requestSize(800, 600, false, 0, 0);
        requester.requestSize(800, 600, false, 0, 0);
        CountDownLatch drained = new CountDownLatch(1);
        source.submit(drained::countDown);
        drained.await(60, TimeUnit.SECONDS);

        assertEquals(List.of("800x600"), sent);
    }
}
