package com.pelvaro.client.Receiver.usecases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.contracts.SettingsView;
import com.pelvaro.client.Receiver.contracts.StoreListView;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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
import app.storeflow.ResolvedStoreRequest;
import app.storeflow.SwitchStoreResponse;
import storehost.StoreHost;

/** The store jobs against the store stand-in: add a store by its address, switch to it, refresh, log off, remove it. */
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

    /** Runs a use case on the app's workflow, as the presenters do, and waits for its answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T run(UseCase useCase, UseCase.UseCaseRequest request) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        ServiceLocator.getWorkflow().execute(useCase, request, new UseCase.UseCaseCallback() {
            @Override
            public void onSuccess(Object response) {
                result.set((T) response);
                done.countDown();
            }

            @Override
            public void onError(Object response) {
                result.set((T) response);
                done.countDown();
            }
        });
        for (int i = 0; i < 1200 && !done.await(50, TimeUnit.MILLISECONDS); i++) {
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result.get());
        return result.get();
    }

    /** A view of the given contract that notes the calls it gets. */
    private static <V> V view(Class<V> contract, List<String> calls) {
        return contract.cast(Proxy.newProxyInstance(StoreJobTest.class.getClassLoader(), new Class<?>[]{contract},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.getReturnType() == boolean.class ? false : null;
                }));
    }

    private static void awaitCall(List<String> calls, String name) throws InterruptedException {
        for (int i = 0; i < 1200 && !calls.contains(name); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(calls.toString(), calls.contains(name));
    }

    private StoreFrontStore addStore() throws Exception {
        return addStore(host.baseUrl());
    }

    /** Adds the store at that address as the welcome screen does (the store screen's test starts from it too). */
    public static StoreFrontStore addStore(String address) throws Exception {
        // Feature flags off (the user's per-store setting): their SDK key is unobfuscated by a native library that is not here.
        launchdarkly.LaunchDarklyProvider.Companion.getInstance().storeSetting(address, false, RuntimeEnvironment.getApplication());
        LoginParamsResponse response = run(new StoreLaunchUseCase(), ReceiverModule.createAuthRequest(address, null, true, true));
        assertEquals(String.valueOf(response.getError()), ResponseType.STORE_LOADED, response.getResponseType());
        return (StoreFrontStore) response.getStore();
    }

    @Test
    public void addingTheStoreByItsAddressListsItsResources() throws Exception {
        StoreFrontStore store = addStore();
        assertEquals(2, store.getResources().size());
        // Saved: read back from the database once the repository's cache is dropped, as after a restart.
        StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
        assertEquals(store.getUrl(), StoreRepositoryImpl.getInstance().getStoreInput(store.getTitle()).getStore().getUrl());
    }

    @Test
    public void switchingToTheSavedStoreLoadsIt() throws Exception {
        StoreFrontStore store = addStore();
        SwitchStoreResponse response = run(ReceiverModule.createSwitchStoreUseCase(), ReceiverModule.createStoreSession(host.baseUrl(), store));
        assertEquals(String.valueOf(response.getError()), ResponseType.STORE_LOADED, response.getResponseType());
        assertEquals(store.getTitle(), response.getStore().getTitle());
    }

    @Test
    public void aRemovedStoreStaysRemovedAfterARestart() throws Exception {
        StoreFrontStore store = addStore();
        IStoreRepository.StoreInput input = StoreRepositoryImpl.getInstance().getStoreInput(store.getTitle());
        List<String> calls = new CopyOnWriteArrayList<>();
        ReceiverModule.createStorePresenter(view(StoreListView.class, calls)).deselectStore(input);
        assertTrue(calls.contains("showStores"));
        StoreRepositoryImpl.getInstance().setLogoutState(IStoreRepository.LogoutState.dontlogOutAML);
        assertNull(StoreRepositoryImpl.getInstance().getStoreInput(store.getTitle()));
    }

    @Test
    public void aSecondaryTokenIsRefusedForAStoreThatIsNotWorkspaceEnabled() throws Exception {
        StoreFrontStore store = addStore();
        List<String> calls = new CopyOnWriteArrayList<>();
        ReceiverModule.createSettingsPresenter(view(SettingsView.class, calls)).onValueSelected(store.getTitle());
        awaitCall(calls, "onError");
        assertTrue(calls.toString(), !calls.contains("showSettings"));
    }

    @Test
    public void aFailedIcaResourceRequestIsReportedAsAnError() throws Exception {
        StoreFrontStore store = addStore();
        UseCase ica = DependencyFactory.createSfIcaResourceDownloader();
        ResolvedStoreRequest request = DependencyFactory.createResolvedStoreRequest(DependencyFactory.createStoreTask(ica, host.baseUrl(), store));
        request.setResource(new SfResource("NoLaunchUrl"));
        List<String> calls = new CopyOnWriteArrayList<>();
        ServiceLocator.getWorkflow().execute(ica, request, view(UseCase.UseCaseCallback.class, calls));
        awaitCall(calls, "onError");
    }
}
