package com.pelvaro.client.Receiver.presenters;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.contracts.StoreBrowserView;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;

import app.injection.UseCaseFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** A mobile app of a store with a XenMobile host, launched through the controller that BrowserPresenter builds; and that presenter's other calls from the store page. */
@RunWith(RobolectricTestRunner.class)
public class MobileAppControllerTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aDirectLaunchWithoutSecureHubIsReportedToThePageAsNotLaunched() throws Exception {
        StoreFrontStore store = new StoreFrontStore("https://sf.example.test", new URL("https://sf.example.test/Citrix/Store/discovery"), "Store1");
        store.setStoreName("xm.example.test");
        IStoreRepository.StoreInput input = new IStoreRepository.StoreInput("user", store);
        IStoreRepository repository = (IStoreRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IStoreRepository.class}, (proxy, method, args) -> method.getName().equals("getStoreInput") ? input : defaultFor(method.getReturnType()));
        List<String> calls = new ArrayList<>();
        StoreBrowserView view = (StoreBrowserView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StoreBrowserView.class}, (proxy, method, args) -> {
                    if (method.getName().startsWith("notify") || method.getName().equals("reportLaunchResult")) {
                        calls.add(method.getName() + (args.length > 4 ? " " + args[3] + " " + args[4] : ""));
                    }
                    return defaultFor(method.getReturnType());
                });
        BrowserPresenter presenter = new BrowserPresenter(RuntimeEnvironment.getApplication(), view, new HashMap<>(), "Store1",
                new UseCaseFactory() {
                    @Override
                    public IStoreRepository getStoreRepository() {
                        return repository;
                    }
                });
        SfResource resource = new SfResource("res1");
        resource.setTitle("Secure Mail");

        presenter.getAppController().routeAppLaunch(false, "Store1.res1", resource, "cb1", null, false);

        // No enrolment profile is ready, so the launch is not handed to the work profile; the
        // store is no Secure Hub store, so the app is reported as not launched.
        assertEquals(List.of("reportLaunchResult Secure Mail false"), calls);
    }

    /** The store page's setup call saves the store off the main thread, and no error of it goes unhandled. */
    @Test
    public void thePagesSetupCallSavesTheStoreWithoutAnUnhandledError() throws Exception {
        StoreFrontStore store = new StoreFrontStore("https://sf.example.test", new URL("https://sf.example.test/Citrix/Store/discovery"), "Store1");
        IStoreRepository.StoreInput input = new IStoreRepository.StoreInput("user", store);
        List<Object> saved = new ArrayList<>();
        IStoreRepository repository = (IStoreRepository) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IStoreRepository.class}, (proxy, method, args) -> {
                    if (method.getName().equals("updateStore")) saved.add(args[1]);
                    return method.getName().equals("getStoreInput") ? input : defaultFor(method.getReturnType());
                });
        StoreBrowserView view = (StoreBrowserView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StoreBrowserView.class}, (proxy, method, args) -> defaultFor(method.getReturnType()));
        List<Throwable> unhandled = new ArrayList<>();
        RxJavaPlugins.setErrorHandler(unhandled::add);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        try {
            new BrowserPresenter(RuntimeEnvironment.getApplication(), view, new HashMap<>(), "Store1", new UseCaseFactory() {
                @Override
                public IStoreRepository getStoreRepository() {
                    return repository;
                }
            }).showSetup();
        } finally {
            RxJavaPlugins.reset();
        }

        assertEquals(List.of(store), saved);
        assertEquals(List.of(), unhandled);
    }

    private static Object defaultFor(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        return null;
    }
}
