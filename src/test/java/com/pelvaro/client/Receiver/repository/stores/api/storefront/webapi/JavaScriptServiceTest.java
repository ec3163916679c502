package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.contracts.StorefrontView;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import kotlin.Triple;

/** The store page's calls into the app, and the scripts the app answers them with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JavaScriptServiceTest {

    private final List<Object[]> calls = new ArrayList<>();

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    private StorefrontView bridge() {
        return (StorefrontView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{StorefrontView.class}, (proxy, method, args) -> {
            calls.add(new Object[]{method.getName(), args});
            switch (method.getName()) {
                case "getServerUrl": return "http://127.0.0.1:8080/Citrix/StoreWeb/";
                case "getUsername": return "o'neil";
                default: return method.getReturnType() == boolean.class ? false : null;
            }
        });
    }

    private Object[] lastCall(String name) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i)[0].equals(name)) return (Object[]) calls.get(i)[1];
        }
        throw new AssertionError(name + " was not called");
    }

    @Test
    public void answersTheStoreDetailsCallWithAnEscapedScript() {
        JavaScriptService service = new JavaScriptService(null, bridge(), null);
        service.getStoreDetails("cb7");
        assertEquals("ctxs_getStoreDetails_complete('cb7','http://127.0.0.1:8080/Citrix/StoreWeb/','o\\'neil',false)",
                lastCall("showLoginPrompt")[0]);
    }

    @Test
    public void logoffReasonAndStoreContentComeFromThePagesJson() {
        JavaScriptService service = new JavaScriptService(null, bridge(), null);
        service.attemptLogoff("{\"reason\":\"inactivityTimeout\"}", "cb1");
        assertEquals(JavaScriptService.LogoffReason.inactivityTimeout, lastCall("onLogoffComplete")[1]);
        // Unreadable parameters count as the user's own log off.
        service.attemptLogoff("{", "cb2");
        assertEquals(JavaScriptService.LogoffReason.userLogoff, lastCall("onLogoffComplete")[1]);

        service.dispatchEventToNative2("{\"resources\":[{\"id\":\"a1\",\"name\":\"Mail\",\"type\":\"app\",\"iconurl\":\"http://127.0.0.1/i.png\"},"
                + "{\"id\":\"d1\",\"name\":\"Desk\",\"type\":\"desktop\"},{\"id\":\"f1\",\"type\":\"folder\"}]}");
        @SuppressWarnings("unchecked")
        Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> content =
                (Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>>) lastCall("applyStoreData")[0];
        assertEquals("Mail", content.getFirst().get(0).getName());
        assertEquals("http://127.0.0.1/i.png", content.getFirst().get(0).getIconUrl());
        assertEquals("d1", content.getSecond().get(0).getId());
        assertEquals(1, content.getThird().size());
    }

    /** The capabilities need the app itself (its feature flags and the device's details). */
    @Test
    @Config(application = CitrixApplication.class)
    public void theCapabilitiesAnswerIsOneJsonObjectWhenThePageAsksForNoMenuItems() throws Exception {
        JavaScriptService service = new JavaScriptService(null, bridge(), null);
        JSONObject capabilities = new JSONObject(service.sync_getCapabilities("{\"menuItems\":[]}"));
        assertTrue(capabilities.getJSONArray("functions").toString().contains("sync_getCapabilities"));
    }
}
