/*
 * Posts a single analytics event JSON to the event hub, using the token, URL and customer id that
 * EventHubConfig holds after it is updated from the settings stored for the store URL.
 * uploadToEventHub adds a tenant block, calls performPostToEventHub and interprets the status
 * code. A success marks the event uploaded. A 401 for the uploader's own store reports the error
 * and starts a token re-fetch through the store workflow in fetchCasTokenInfo.
 */
package analytics;

import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.storage.IStoreRepository;
import com.pelvaro.client.Receiver.repository.storage.SettingsStore;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;
import com.pelvaro.client.Receiver.usecases.UseCase;
import com.pelvaro.client.Receiver.util.AndroidUtil;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.AppLog;

import app.callback.ResponseDispatcher;
import app.callback.UnhandledResponseCallback;
import app.cookie.ClonedHeader;
import app.cookie.HttpPostRequest;
import app.cookie.StringBodyEntity;
import app.storeflow.Response;
import app.storeflow.UserInputRequest2;

import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Helper to upload the Telemetry Analytics events in Cas format
 */
public class EventHubUploader {

    /**
     * Config singleton; uploadToEventHub updates it from stored settings before each post, and
     * performPostToEventHub reads its token and URL.
     */
    EventHubConfig documents = null;
    private IStoreRepository storeRepository = null;
    SettingsStore storage = null;

    /**
     * The store supplies the friendly name matched on a 401, and the title and store object used
     * to re-fetch the token.
     */
    public EventHubUploader(Store store) {
        this.store = store;
        documents = EventHubConfig.getInstance();
        storeRepository = DependencyFactory.createStoreRepository();
        storage = DependencyFactory.getDatabaseStore();
    }

    /**
     * This method uploads the analytics event details to Cas event hub server
     *
     * @return true if the event counts as uploaded
     */
    public boolean uploadToEventHub(String storeUrl, JSONObject json) {

        // Stays false unless the post returns 201 or the URL passes isIcaSridParam; it is unboxed
        // on return.
        Boolean status = BoolDefaults.FALSE_FLAG;
        Hashtable result = null;

        try {
            result = storage.getSettings(storeUrl);
            // An empty settings table skips the post and logs that no token info was found; a null
            // table would throw and end in the catch block.
            if (result.size() != 0) {
                documents.update(true, result);

                JSONObject tenant = new JSONObject();
                tenant.put("id", documents.getCustomerId());
                // The tenant object is written into the caller's JSON, so the passed object is
                // changed and any existing tenant key is replaced.
                json.put("tenant", tenant);

                int responseCode = performPostToEventHub(json.toString());

                // A 201 counts as success, and so does any URL for which isIcaSridParam is true,
                // whatever the code, including -1 from a failed post.
                if (responseCode == 201 || AndroidUtil.isIcaSridParam(storeUrl)) {
                    status = BoolPresets.ENABLED;
                    uploaded = true;
                } else if (responseCode == HttpStatus.SC_UNAUTHORIZED) {
                    String srid = getStoreId();
                    if (srid != null) {
                        if (storeUrl.equalsIgnoreCase(srid)) {
                            AppLog.info(EventHubHelper, "Cas Token found to be invalid, Refetching CAS Token from SF, will not send data to event hub now");
                            documents.reportError(srid);
                            fetchCasTokenInfo();
                        } else {
                            AppLog.error(EventHubHelper, "Uploading event to event hub failed, not retrying since the payload belongs to a different store than current store");
                        }
                    }
                } else {
                    AppLog.error(EventHubHelper, "Unexpected response code, unable to upload event to event hub");
                }
            } else {
                AppLog.error(EventHubHelper, "Not able to fetch CAS Token info from DB, hence not sending event to event hub");
            }
        } catch (Exception e) {
            AppLog.error(EventHubHelper, "Exception in uploadToEventHub : " + e.toString());
            // After any exception the event is flagged uploaded while the method still returns
            // false, so isUploaded and the return value differ here.
            uploaded = true;
        }
        return status;
    }

    /**
     * This method performs the actual json post to event hub.
     *
     * @return -1 if HttpClient.execute throws an exception.
     */
    private int performPostToEventHub(String eventHubJson) {

        // Builds a fresh client on each call that honours system proxy properties; its connection
        // manager is shut down in finally whatever happens.
        HttpClient client = org.apache.http.impl.client.HttpClientBuilder.create().useSystemProperties().build();
        // Stays -1 when anything throws before the status line is read, which uploadToEventHub
        // treats as an unexpected code unless isIcaSridParam holds.
        int responseCode = INVALID_EVENT_UPLOADER_RESPONSE_CODE;

        try {
            String eventToken = documents.getToken();
            String documentUri = documents.getUrl();
            HttpPostRequest httpPost = new HttpPostRequest(documentUri);

            HttpUtil.setPostAcceptHeader(httpPost, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_CONFIG_CONTENT_TYPE);
            // The token goes into the Authorization header as it is stored, with no scheme prefix
            // added here.
            httpPost.setHeader(new ClonedHeader("Authorization", eventToken));
            httpPost.setHeader(new ClonedHeader("Content-Type", "application/json"));

            StringEntity postingString = new StringBodyEntity(eventHubJson);
            postingString.setContentEncoding("UTF-8");
            postingString.setContentType("application/json");
            httpPost.setEntity(postingString);

            HttpResponse response = client.execute(httpPost);

            AppLog.info(EventHubHelper, "Response line is : " + response.getStatusLine().toString());

            responseCode = response.getStatusLine().getStatusCode();

        } catch (Exception e) {
            AppLog.error(EventHubHelper, "Exception in performPostToEventHub : " + e.toString());
        } finally {
            client.getConnectionManager().shutdown();
        }
        return responseCode;
    }

    // initiate a fetch of the CAS ticket information by issuing a query request to the Store
    private void fetchCasTokenInfo() {
        try {
            // Looks up the stored password by the store's title and passes it with the store into
            // the task; a missing downloader use case skips the re-fetch.
            String password_accountId = storeRepository.getStoredPassword(store.getTitle());
            UseCase useCase = DependencyFactory.createCasTicketDownloader();
            if (useCase == null) {
                return;
            }
            UserInputRequest2 casRequest = DependencyFactory.createStoreTask(useCase, password_accountId, store);
            // Both callbacks only log the outcome, and the event that got the 401 is not retried
            // with any new token.
            ServiceLocator.getWorkflow().execute(useCase, casRequest, new ResponseDispatcher<>(new UnhandledResponseCallback() {
                @Override
                public void handleResponse(Response response) {
                    AppLog.info(EventHubHelper, "Cas ticket info has been refetched");
                }

                @Override
                public void reportError(Response response) {
                    AppLog.error(EventHubHelper, "Unable to re-fetch the CAS ticket info");
                }
            }));
        } catch (Exception e) {
            AppLog.error(EventHubHelper, "Exception in fetchCasTokenInfo : " + e.toString());
        }
    }

    /**
     * Null when the uploader was built with a null store, which makes a 401 end without any log
     * entry or re-fetch.
     */
    private String getStoreId() {
        return store != null ? store.getFriendlyName() : null;
    }

    /**
     * Set true on success or after an exception in uploadToEventHub and never reset, so once it is
     * set, the uploader reports true for the rest of its life.
     */
    private boolean uploaded = false;
    private Store store;

    public boolean isUploaded() {
        return uploaded;
    }

    private static final int INVALID_EVENT_UPLOADER_RESPONSE_CODE = -1;
    private static final String EventHubHelper = "EventHubHelper";
}
