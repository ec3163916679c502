package com.pelvaro.client.Receiver.presenters;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.contracts.StoreDetailView;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

import io.reactivex.disposables.CompositeDisposable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** The start's routing, through the presenter that the splash screen builds. */
@RunWith(RobolectricTestRunner.class)
public class SplashPresenterTest {

    @Before
    public void emptyStores() {
        koin.context.KoinTestReset.emptyStoreDatabase();
    }

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void withNoStoreSavedTheSplashSendsTheUserToAddOne() {
        List<String> calls = new ArrayList<>();
        StoreDetailView view = (StoreDetailView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{StoreDetailView.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        SplashPresenter presenter = (SplashPresenter) ReceiverModule.createTaskPresenter(view, new CompositeDisposable());

        presenter.routeToStore(new ArrayList<>(), presenter.loadStores().second);

        assertEquals(List.of("refreshStores"), calls);
    }
}
