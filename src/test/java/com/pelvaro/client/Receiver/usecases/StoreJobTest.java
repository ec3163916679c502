package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.storeflow.LoginParamsResponse;
import storehost.StoreHost;

/** The welcome screen's store job against the store stand-in: add the store by its address, list its resources. */
@RunWith(RobolectricTestRunner.class)
public class StoreJobTest {
    private StoreHost host;

    @Before
    public void start() throws Exception {
        // A server that offers one store, so no store selector is asked.
        host = new StoreHost(0, new File("stubs/storehost/data")).withSetting("stores", "Guest")
                .withSetting("store.Guest.resources", "Notepad,Desktop").start();
    }

    @After
    public void stop() {
        host.stop();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void addingTheStoreByItsAddressListsItsResources() throws Exception {
        LoginParamsResponse response = addStore(host.baseUrl());
        assertNotNull(response);
        assertEquals(String.valueOf(response.getError()), ResponseType.STORE_LOADED, response.getResponseType());
        StoreFrontStore store = (StoreFrontStore) response.getStore();
        assertEquals(2, store.getResources().size());
    }

    /** Adds the store at that address as the welcome screen does; the result, or null after 20 s. */
    public static LoginParamsResponse addStore(String address) throws Exception {
        // Feature flags off (the user's per-store setting): their SDK key is unobfuscated by a native library that is not here.
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(address, false, RuntimeEnvironment.getApplication());
        AtomicReference<LoginParamsResponse> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute(new StoreLaunchUseCase(),
                ReceiverModule.createAuthRequest(address, null, true, true),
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
        for (int i = 0; i < 400 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        return result.get();
    }
}
