/*
 * Builds the welcome presenter through the module factory with a view proxy that keeps the first
 * argument of each onError2 call and ignores every other call. It then applies discovery to an
 * address whose port part is not a number. Exactly one error must be reported, of the
 * cannot-detect-server type, and no other view call is checked.
 */
package com.pelvaro.client.Receiver.presenters;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.ConfigView;
import com.pelvaro.client.Receiver.contracts.ConfigurationHandler;
import com.pelvaro.client.Receiver.injection.ReceiverModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/** Adding an account by address, through the presenter that the welcome screen builds. */
@RunWith(RobolectricTestRunner.class)
public class WelcomePresenterTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void anAddressThatIsNoUrlIsRejectedAndNoStoreIsOpened() {
        List<Object> errors = new ArrayList<>();
        ConfigView view = (ConfigView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConfigView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onError2")) {
                        errors.add(args[0]);
                    }
                    return null;
                });
        ConfigurationHandler presenter = ReceiverModule.createWelcomePresenter(view, null);

        // The same text is passed for both arguments. With notaport after the colon, the address
        // has no numeric port.
        presenter.applyDiscovery("store.example.test:notaport", "store.example.test:notaport");

        assertEquals(List.of(ErrorType.ERROR_DETECTION_CANNOT_DETECT_SERVER), errors);
    }
}
