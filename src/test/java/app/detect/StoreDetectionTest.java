/*
 * Runs the store detectors against a local StoreHost serving files from stubs/storehost/data and
 * checks the response type each one gives. detect wraps one UseCase call and sends success and
 * error alike into a single result. It polls a latch while idling the main looper, so callbacks
 * posted there get to run. A fresh host starts on a free port before each test and is stopped
 * after it.
 */
package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.storeflow.StoreParamsResponse;
import app.storeflow.UrlRequest;
import storehost.StoreHost;

/** Store detection, each detector as the detection queue runs it, against the store stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreDetectionTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        // Port 0 lets the host pick a free port, which baseUrl reports back.
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    private StoreParamsResponse detect(UseCase<UrlRequest, StoreParamsResponse> detector, String address) throws Exception {
        AtomicReference<StoreParamsResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        detector.execute(new UrlRequest(new URL(address), address, false, null, null, "detect"), new UseCase.UseCaseCallback<StoreParamsResponse>() {
            @Override
            public void onSuccess(StoreParamsResponse response) {
                result.set(response);
                done.countDown();
            }

            @Override
            public void onError(StoreParamsResponse response) {
                result.set(response);
                done.countDown();
            }
        });
        // Each pass waits up to 50 ms, then runs pending main-looper work. After 200 passes, about
        // 10 s, result may still be null, and the test's checks then fail.
        for (int i = 0; i < 200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void storeFrontDetectorFindsTheStore() throws Exception {
        StoreParamsResponse response = detect(new StoreFrontDetector(), host.baseUrl());
        assertEquals(ResponseType.STORE_FOUND, response.getResponseType());
        assertEquals(Store.StoreType.CITRIX_SERVER, response.getStore().getStoreType());
    }

    @Test
    public void pnaDetectorReadsTheConfiguration() throws Exception {
        StoreParamsResponse response = detect(new PnaDetector(), host.baseUrl());
        assertEquals(ResponseType.STORE_FOUND, response.getResponseType());
        assertTrue(((PnaStore) response.getStore()).hasConfig());
    }

    @Test
    public void anAddressWhereNoServerAnswersIsAnError() throws Exception {
        String address = host.baseUrl();
        // With the host stopped, nothing listens at the address, so the detector must give ERROR
        // with an error attached.
        host.stop();
        StoreParamsResponse response = detect(new StoreFrontDetector(), address);
        assertEquals(ResponseType.ERROR, response.getResponseType());
        assertTrue(response.getError() != null);
        // A new host is started so that the @After method has one to stop.
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
    }
}
