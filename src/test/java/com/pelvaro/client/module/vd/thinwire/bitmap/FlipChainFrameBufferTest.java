package com.pelvaro.client.module.vd.thinwire.bitmap;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** The flip chain hands a slot between the drawer and the composer. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FlipChainFrameBufferTest {

    @Test
    public void frameComposedIntoTheSlotJustDrawnIsNotMarkedDrawn() throws Exception {
        Thread main = Thread.currentThread();
        AtomicBoolean drawn = new AtomicBoolean();
        CountDownLatch recomposed = new CountDownLatch(1);
        FrameBuffer slot = (FrameBuffer) Proxy.newProxyInstance(FrameBuffer.class.getClassLoader(),
                new Class<?>[] {FrameBuffer.class}, (proxy, method, args) -> {
                    if (method.getName().equals("SetContentDrawnToScreen")) {
                        if ((Boolean) args[0]) {
                            // gives a composer that can claim the slot now its chance to do so
                            recomposed.await(1, TimeUnit.SECONDS);
                        } else if (Thread.currentThread() != main) {
                            recomposed.countDown();
                        }
                        drawn.set((Boolean) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                });
        FlipChainFrameBuffer chain = new FlipChainFrameBuffer(16, 8, null, null);
        chain.AddUnderlyingFrameBuffer(slot);
        chain.BeginLvbComposition();
        chain.EndLvbComposition();
        chain.BeginDrawToScreen(true);

        Thread composer = new Thread(chain::BeginLvbComposition);
        composer.start();
        while (composer.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        chain.EndDrawToScreen();
        composer.join();

        assertFalse("the new frame has not been drawn", drawn.get());
    }
}
