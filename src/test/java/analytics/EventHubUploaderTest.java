package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.common.uihdx.constants.Constants;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Analytics events go to the event hub that the store's settings name: a batch, and the queue. */
@RunWith(RobolectricTestRunner.class)
public class EventHubUploaderTest {

    @After
    public void stop() {
        koin.context.KoinTestReset.stop();
    }

    /** A loopback event hub for one request; it keeps the request and answers 201. */
    private static AtomicReference<String> startHub(ServerSocket hub) {
        AtomicReference<String> seen = new AtomicReference<>();
        new Thread(() -> {
            try (Socket s = hub.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                StringBuilder request = new StringBuilder();
                int length = 0;
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    request.append(line).append('\n');
                    if (line.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(line.substring(15).trim());
                    }
                }
                char[] body = new char[length];
                for (int n = 0; n < length; ) {
                    n += in.read(body, n, length - n);
                }
                seen.set(request.append(body).toString());
                s.getOutputStream().write("HTTP/1.1 201 Created\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            } catch (Exception ignore) {
            }
        }).start();
        return seen;
    }

    private static void saveHubSettings(String storeId, ServerSocket hub) {
        EventHubConfig config = EventHubConfig.getInstance();
        config.setUrl("http://127.0.0.1:" + hub.getLocalPort() + "/events");
        config.setToken("token-1");
        config.setCustomerId("cust-1");
        config.setExpiry("4102444800");
        assertTrue(config.saveTo(storeId, DependencyFactory.getDatabaseStore()));
    }

    @Test
    public void uploadsABatchToTheEndpointOfTheStoreSettings() throws Exception {
        ServerSocket hub = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> seen = startHub(hub);
        saveHubSettings("store-1", hub);

        JSONObject batch = new JSONObject().put("events", new JSONArray().put(new JSONObject().put("type", "Session.Launch")));
        EventHubUploader uploader = new EventHubUploader(null);
        assertTrue(uploader.uploadToEventHub("store-1", batch));
        assertTrue(uploader.isUploaded());

        String request = seen.get();
        assertTrue(request, request.startsWith("POST /events HTTP/1.1"));
        assertTrue(request, request.contains("Authorization: token-1"));
        JSONObject sent = new JSONObject(request.substring(request.indexOf('{')));
        assertTrue(request, "cust-1".equals(sent.getJSONObject("tenant").getString("id")));
        assertTrue(request, sent.getJSONArray("events").length() == 1);
        hub.close();
    }

    /** A stored event wakes the upload of the queue (CasProvider's observer); once sent it leaves the queue. */
    @Test
    public void aQueuedEventIsUploadedAndLeavesTheQueue() throws Exception {
        koin.context.KoinTestReset.emptyStoreDatabase();
        ServerSocket hub = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        AtomicReference<String> seen = startHub(hub);
        saveHubSettings("store-2", hub);

        new CasEventWriter().insertEvent("store-2", AndroidUtil.getCurrentTimestamp(), Constants.CasEvents.SESSION_LAUNCH,
                new JSONObject().put("user", "alice").put("type", "Session.Launch").toString());
        shadowOf(Looper.getMainLooper()).idle();

        Uri queue = Uri.parse("content://com.pelvaro.client.Receiver.repository.casAnalytics.CasProvider/CasEventPayload");
        int waiting = 1;
        for (int i = 0; i < 600 && waiting > 0; i++) {
            Thread.sleep(100);
            try (Cursor rows = RuntimeEnvironment.getApplication().getContentResolver().query(queue, null, "", new String[0], null)) {
                waiting = rows.getCount();
            }
        }
        assertEquals(0, waiting);
        String request = seen.get();
        assertTrue(request, request.startsWith("POST /events HTTP/1.1"));
        assertEquals("alice", new JSONObject(request.substring(request.indexOf('{'))).getString("user"));
        hub.close();
    }

    /** A CAS ticket response without an expiry still gives the hub its endpoint (the config was cleared first). */
    @Test
    public void aTicketResponseWithoutExpiryIsRead() throws Exception {
        EventHubConfig.getInstance().clear();
        DocumentParser<EventHubConfig> parser = DependencyFactory.createCasTicketParser();
        parser.parse(new ByteArrayInputStream(("<ticketresponse><customerid>cust-1</customerid><eventhubtoken>token-1</eventhubtoken>"
                + "<eventhubendpoint>https://hub.example/events</eventhubendpoint></ticketresponse>").getBytes(StandardCharsets.UTF_8)));
        assertEquals("https://hub.example/events", parser.generate().getUrl());
    }
}
