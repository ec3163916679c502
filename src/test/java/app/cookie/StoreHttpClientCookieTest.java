package app.cookie;

import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.repository.authMan.AuthDependencies;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testpeer.OneShotHttpPeer;

/** The HTTP client that the app makes for the auth library's store requests sends the store's cookies; a cookie the request sets itself wins. */
@RunWith(RobolectricTestRunner.class)
public class StoreHttpClientCookieTest {
    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    private static BasicClientCookie cookie(String name, String value) {
        BasicClientCookie cookie = new BasicClientCookie(name, value);
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/");
        return cookie;
    }

    @Test
    public void storeCookiesGoWithTheRequestAndTheRequestsOwnWin() throws Exception {
        OneShotHttpPeer peer = new OneShotHttpPeer();
        BasicCookieStore cookies = new BasicCookieStore();
        cookies.addCookie(cookie("Session", "stored"));
        cookies.addCookie(cookie("Lang", "en"));
        AuthDependencies app = AuthDependencies.getInstance();
        HttpClient client = app.createHttpClient(app.getServerCertificateVerifier("store").getTrustManager(), null, 0, 0, false, false,
                true, "test", cookies);
        HttpGet get = new HttpGet("http://127.0.0.1:" + peer.socket.getLocalPort() + "/Citrix/Store/");
        get.addHeader("Cookie", "Session=mine");
        EntityUtils.toString(client.execute(get).getEntity());
        peer.thread.join(5000);
        String head = peer.seen.get();
        assertTrue(head, head.contains("Session=mine") && head.contains("Lang=en") && !head.contains("stored"));
    }
}
