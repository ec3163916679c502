package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.params.ResponseType;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.callback.UnhandledResponseCallback;
import app.storeflow.Response;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class QueueHandlerTest {
    private final AtomicInteger running = new AtomicInteger();
    private final AtomicInteger mostAtOnce = new AtomicInteger();
    private final AtomicInteger finished = new AtomicInteger();

    /** Takes a moment, noting how many of its kind run at the same time. */
    private class SlowUseCase extends UseCase<UseCase.UseCaseRequest, Response> {
        @Override
        protected void executeUseCase() {
            mostAtOnce.accumulateAndGet(running.incrementAndGet(), Math::max);
            try {
                Thread.sleep(300);
            } catch (InterruptedException ignored) {
            }
            running.decrementAndGet();
            getUseCaseCallback().onSuccess(new Response(ResponseType.WEB_AJAX_SUCCESS, null, "x"));
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void twoSubmittedUseCasesRunOneAfterTheOther() throws Exception {
        UnhandledResponseCallback callback = new UnhandledResponseCallback() {
            @Override
            public void handleResponse(Response response) {
                finished.incrementAndGet();
            }
        };
        QueueHandler.getInstance().submit(new SlowUseCase(), new UseCase.UseCaseRequest() {}, callback);
        QueueHandler.getInstance().submit(new SlowUseCase(), new UseCase.UseCaseRequest() {}, callback);

        for (int i = 0; i < 200 && finished.get() < 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        assertEquals(2, finished.get());
        assertEquals(1, mostAtOnce.get());
    }
}
