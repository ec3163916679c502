/*
 * Checks that EventHubUploader posts an analytics batch to the address saved in a store's event
 * hub settings. The request must carry the saved token as Authorization and the customer id as the
 * tenant's id. A local server on a background thread takes one connection, records the raw request
 * and answers 201. The test saves the settings, uploads, waits for that thread, then parses what
 * it recorded.
 */
package analytics;

import static org.junit.Assert.assertTrue;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.repository.android.AppContextHolder;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A batch of analytics events goes to the event hub that the store's settings name. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EventHubUploaderTest {

    @Test
    public void uploadsABatchToTheEndpointOfTheStoreSettings() throws Exception {
        AppContextHolder.Companion.init(RuntimeEnvironment.getApplication());
        // Port 0 takes a free port, and a backlog of 1 fits the single connection expected; the
        // port goes into the saved URL below.
        ServerSocket hub = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> seen = new AtomicReference<>();
        Thread peer = new Thread(() -> {
            try (Socket s = hub.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder request = new StringBuilder();
                int length = 0;
                // Headers end at the first empty line, and Content-Length is kept so that exactly
                // the body is read, without waiting for an end of stream that need not come before
                // the reply is written.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    request.append(line).append('\n');
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                // read may return fewer characters than asked, so each count is added until length
                // characters are in.
                for (int n = 0; n < length; ) {
                    n += in.read(body, n, length - n);
                }
                seen.set(request.append(body).toString());
                // An empty 201 reply lets the upload finish. Any exception on this thread is
                // dropped and leaves seen unset, which makes the checks below fail.
                s.getOutputStream().write("HTTP/1.1 201 Created\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignore) {
            }
        });
        peer.start();

        EventHubConfig config = EventHubConfig.getInstance();
        config.setUrl("http://127.0.0.1:" + hub.getLocalPort() + "/events");
        config.setToken("token-1");
        config.setCustomerId("cust-1");
        config.setExpiry("4102444800");
        // The uploader is given only the store id, so saving must succeed for it to find this URL
        // and token.
        assertTrue(config.saveTo("store-1", DependencyFactory.getDatabaseStore()));

        JSONObject batch = new JSONObject().put("events", new JSONArray().put(new JSONObject().put("type", "Session.Launch")));
        EventHubUploader uploader = new EventHubUploader(null);
        assertTrue(uploader.uploadToEventHub("store-1", batch));
        assertTrue(uploader.isUploaded());

        // Joining waits, up to 5 s, for seen to be set before it is read.
        peer.join(5000);
        String request = seen.get();
        assertTrue(request, request.startsWith("POST /events HTTP/1.1"));
        assertTrue(request, request.contains("Authorization: token-1"));
        // The JSON body is taken from the first '{' on, which the header lines are expected not to
        // contain.
        JSONObject sent = new JSONObject(request.substring(request.indexOf('{')));
        assertTrue(request, "cust-1".equals(sent.getJSONObject("tenant").getString("id")));
        assertTrue(request, sent.getJSONArray("events").length() == 1);
        hub.close();
    }
}
