package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.authMan.api.StoreFrontApi;
import com.pelvaro.client.Receiver.repository.storage.CachedFileStore;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFileIndex;

import app.auth.AuthHandler;
import app.auth2.AuthManRequestParams;
import app.cookie.ClonedHeader;
import app.cookie.HttpGetRequest;

import com.pelvaro.auth.RequestExecutor;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHttpResponse;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The store's web cache: files named by the manifest, fetched with retries. */
@RunWith(RobolectricTestRunner.class)
@Config(application = CitrixApplication.class)
public class WebCacheServiceTest {

    private final AtomicInteger attempts = new AtomicInteger();

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    /** A server that refuses every file. */
    private AuthManService failingServer() {
        return (AuthManService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AuthManService.class}, (proxy, method, args) -> {
            if (method.getName().equals("fetchWebCacheResponse")) {
                attempts.incrementAndGet();
                throw new AMException(ErrorType.ERROR_SF_WEB_CACHE_FILE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION, null);
            }
            return null;
        });
    }

    @Test
    public void aFileThatFailsIsTriedThreeTimesAndItsErrorIsRecorded() {
        var service = new WebCacheService() {
            ErrorType error() { return errorType; }
        };
        assertNull(service.downloadFile(failingServer(), new AMParams.AMLoginOptions(), null, URI.create("http://127.0.0.1/app.js")));
        assertEquals(3, attempts.get());
        assertEquals(ErrorType.ERROR_SF_WEB_CACHE_FILE_EXECUTE_REQUEST_AUTHMAN_EXCEPTION, service.error());
    }

    @Test
    public void aManifestWhoseFileFailsIsNotTakenAsDownloaded() throws Exception {
        Method download = WebCacheService.class.getDeclaredMethod("downloadManifestFiles", StoreFrontStore.class,
                CachedFileStore.class, CachedFileIndex.class, AuthManService.class, AMParams.AMLoginOptions.class, String.class);
        download.setAccessible(true);
        Object result = download.invoke(new WebCacheService(), new StoreFrontStore("http://127.0.0.1/", null, "s1"), null,
                new CachedFileIndex(), failingServer(), new AMParams.AMLoginOptions(), "CACHE MANIFEST\napp.js\n");
        assertEquals(-1, result);
    }

    @Test
    public void anUnchangedManifestWithoutABodyIsNoError() {
        var headers = new ArrayList<ClonedHeader>(List.of(new ClonedHeader("ETag", "m1")));
        AuthManService server = (AuthManService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AuthManService.class},
                (proxy, method, args) -> new SFWebCacheResponse(SFWebCacheResponse.ResultType.NOT_MODIFIED, null, headers));
        var service = new WebCacheService() {
            ErrorType error() { return errorType; }
        };
        assertNotNull(service.fetchResponse(server, new AMParams.AMLoginOptions(), new CachedFile("m1", null, "/app.appcache"),
                URI.create("http://127.0.0.1/app.appcache"), false));
        assertNull(service.error());
    }

    @Test
    public void aManifestTheServerAnswersNotModifiedIsNoError() {
        AuthHandler notModified = new AuthHandler(null) {
            @Override
            public RequestExecutor authenticateRequest(HttpRequestBase request, AuthManRequestParams params) {
                return () -> {
                    BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 304, "Not Modified");
                    response.addHeader("ETag", "m1");
                    return response;
                };
            }
        };
        AuthManService server = (AuthManService) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AuthManService.class},
                (proxy, method, args) -> new StoreFrontApi().downloadWebHtmlorManifest(notModified, (AMParams.AMLoginOptions) args[0], (HttpGetRequest) args[1], false));
        var service = new WebCacheService() {
            ErrorType error() { return errorType; }
        };
        var options = new AMParams.AMLoginOptions();
        options.setStoreId("s1");
        assertNotNull(service.fetchResponse(server, options, new CachedFile("m1", null, "/app.appcache"),
                URI.create("http://127.0.0.1/app.appcache"), false));
        assertNull(service.error());
    }
}
