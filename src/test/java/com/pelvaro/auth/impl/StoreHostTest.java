package com.pelvaro.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelvaro.auth.AuthMan;
import com.pelvaro.auth.CitrixAGBasicPreference;
import com.pelvaro.auth.CredentialMap;
import com.pelvaro.auth.LogonCallback;
import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.genericforms.GenericFormsRequirement;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.auth2.AuthConfig;
import app.auth2.AuthManFactory;
import app.auth2.AuthManRequestParams;
import app.auth2.GenericFormsConfig;
import storehost.StoreHost;

/** The store jobs that compile now, run by the app's AuthMan engine against the store stand-in and its shipped data. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class StoreHostTest {
    private StoreHost host;
    private String store;

    @Before
    public void start() throws Exception {
        host = new StoreHost(0, new File("stubs/storehost/data")).start();
        store = host.baseUrl() + "Citrix/Store/";
    }

    @After
    public void stop() {
        host.stop();
    }

    private AuthMan signIn(String user, String password) {
        LogonCallback typed = new LogonCallback() {
            @Override
            public CredentialMap buildCredentialMap(GenericFormsConfig config) throws AuthManException {
                CredentialMap values = new CredentialMap();
                for (GenericFormsRequirement field : config.getRequirements()) {
                    if ("error".equals(field.label.type)) {
                        // The form again after a refused password: the user gives up here.
                        throw AuthManException.cancelledByUser(field.label.text);
                    }
                    values.setValue(field.credential.id, "username".equals(field.credential.type) ? user : password);
                }
                return values;
            }

            @Override public void onComplete() { }
            @Override public void onError(AuthManException e) { }
            @Override public String promptCredential(String field, String type, String message) { return null; }
            @Override public void onRetry() { }
            @Override public void setCredential(String type, String credential) { }
            @Override public void onCancel() { }
        };
        return AuthManFactory.create(RuntimeEnvironment.getApplication(),
                new AuthConfig(CitrixAGBasicPreference.PreferCitrixAGBasicWithPassword, null, null),
                new StoreSignInTest.TestEnvironment(typed));
    }

    private static String send(AuthMan authMan, HttpRequestBase request) throws Exception {
        AuthManRequestParams params = new AuthManRequestParams();
        params.setUsername("Store");
        HttpResponse response = authMan.authenticateRequest(request, params).execute();
        assertEquals(200, response.getStatusLine().getStatusCode());
        return EntityUtils.toString(response.getEntity());
    }

    private static HttpPost post(String url, String type, String body) throws Exception {
        HttpPost post = new HttpPost(url);
        post.setEntity(new StringEntity(body, org.apache.http.entity.ContentType.create(type, "UTF-8")));
        return post;
    }

    @Test
    public void signedInUserListsSubscribesAndLaunches() throws Exception {
        AuthMan alice = signIn("alice", "s3cret");
        String resources = send(alice, new HttpGet(store + "resources/v2"));
        assertTrue(resources, resources.contains("<id>Notepad</id><title>Notepad</title><resourcetype>application</resourcetype>"));
        assertTrue(resources, resources.contains("<resourcetype>desktop</resourcetype>"));

        send(alice, post(store + "resources/v2/Notepad/subscription", "application/vnd.citrix.subscriptionupdate+xml",
                XmlBodyBuilder.buildSubscriptionBody("subscribe", "merge", "device1")));
        String after = send(alice, new HttpGet(store + "resources/v2"));
        assertTrue(after, after.contains("/resources/v2/Notepad/subscription</url></subscriptionactions><subscriptionstatus>subscribed<"));
        assertTrue(after, after.contains("/resources/v2/Calculator/subscription</url></subscriptionactions><subscriptionstatus>notsubscribed<"));

        String launch = send(alice, post(store + "resources/v2/Notepad/launch/ica", "application/vnd.citrix.launchparams+xml",
                XmlBodyBuilder.buildSfIcaBody("127.0.0.1", "device1")));
        assertTrue(launch, launch.startsWith("<launch status=\"success\"><result type=\"ica\"><ica>"));
        assertTrue(launch, launch.contains("Address=127.0.0.1:1494"));

        String serviceToken = alice.getSessionCookie("Store", store + "resources/v2");
        alice.reset();
        java.net.HttpURLConnection old = (java.net.HttpURLConnection) new java.net.URL(store + "resources/v2").openConnection();
        old.setRequestProperty("Authorization", "CitrixAuth " + serviceToken);
        assertEquals("logged off: the old token no longer holds", 401, old.getResponseCode());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        try {
            send(signIn("alice", "wrong"), new HttpGet(store + "resources/v2"));
            fail("a wrong password gets no token");
        } catch (AuthManException expected) {
            assertTrue(expected.getMessage(), expected.getMessage().contains("Incorrect user name or password"));
        }
    }

    @Test
    public void anAnonymousStoreListsWithoutSignIn() throws Exception {
        String resources = send(signIn(null, null), new HttpGet(host.baseUrl() + "Citrix/Guest/resources/v2"));
        assertTrue(resources, resources.contains("<id>Notepad</id>") && !resources.contains("Calculator"));
    }
}
