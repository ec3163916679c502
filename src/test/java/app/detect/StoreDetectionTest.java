package app.detect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.PnaStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.usecases.UseCase;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.storeflow.LoginParamsResponse;
import storehost.StoreHost;

/**
 * Store detection as adding a store runs it (ServiceLocator's detection use case, whose queue runs
 * the gateway, store and PNA detectors in turn), against the store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreDetectionTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    private LoginParamsResponse detect(String address) throws Exception {
        AtomicReference<LoginParamsResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute(ServiceLocator.createUseCase(), ReceiverModule.createAuthRequest(address, null, true, true),
                new UseCase.UseCaseCallback<LoginParamsResponse>() {
                    @Override
                    public void onSuccess(LoginParamsResponse response) {
                        result.set(response);
                        done.countDown();
                    }

                    @Override
                    public void onError(LoginParamsResponse response) {
                        result.set(response);
                        done.countDown();
                    }
                });
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }

    @Test
    public void aStoreServerIsFoundPastTheGatewayProbe() throws Exception {
        // The stand-in answers the gateway probe as no gateway, then its accounts document names the store.
        LoginParamsResponse response = detect(host.baseUrl());
        assertEquals(ResponseType.STORE_FOUND, response.getResponseType());
        assertEquals(Store.StoreType.CITRIX_SERVER, response.getStore().getStoreType());
    }

    @Test
    public void aPnaSiteIsFoundByItsConfiguration() throws Exception {
        // No accounts or discovery document there, so the PNA detector reads its config.
        LoginParamsResponse response = detect(host.baseUrl() + "Citrix/Legacy/");
        assertEquals(ResponseType.STORE_FOUND, response.getResponseType());
        assertTrue(((PnaStore) response.getStore()).hasConfig());
    }

    @Test
    public void anAddressWhereNoServerAnswersIsAnError() throws Exception {
        String address = host.baseUrl();
        host.stop();
        LoginParamsResponse response = detect(address);
        assertEquals(String.valueOf(response.getError()), ResponseType.ERROR, response.getResponseType());
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
    }
}
