/*
 * Stops a remote session by sending an HTTP DELETE whose JSON body carries the session token.
 * doInBackground takes the URL in params[0] and the token in params[1], builds a client through
 * HttpClientFactory with a 10 second connect timeout, and reduces every outcome to a Boolean.
 * onPostExecute runs on the UI thread and calls onStopped for true and onStopFailed for false.
 */
package beacon;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class StopSessionTask extends AsyncTask<String, Void, Boolean> {

    private SessionStopListener listener;

    public StopSessionTask(SessionStopListener l) {
        this.listener = l;
    }

    @Override
    protected Boolean doInBackground(String... params) {


        String url = params[0];
        Log.i("BeaconRanger", "stop app url is " + url);

        String sessionId = params[1];
        // Only the token's length is logged, not the token itself. params[1] must be present.
        Log.i("BeaconRanger", "StopSessionTask.sessionId length=" + sessionId.length());
        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpClient client;
        try {
            client = HttpClientFactory.createClient(httpParams,
                    55555,
                    HttpClientFactory.getHeartbeatPort());
        } catch(SSLFactoryException e) {
            e.printStackTrace();
            return false;
        }

        JSONObject obj = new JSONObject();
        try {
            // The body becomes an object with a single token field holding the session id.
            obj.put("token", sessionId);
        } catch (JSONException e1) {

            e1.printStackTrace();
            return false;
        }

        try {
            StringEntity entity = new StringEntity(obj.toString());
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            // DeleteRequest is used because HttpDelete in this HttpClient API cannot carry an
            // entity.
            HttpEntityEnclosingRequestBase request = new DeleteRequest(url);
            request.setEntity(entity);
            HttpResponse response = client.execute(request);

            int response_code = response.getStatusLine().getStatusCode();

            HttpEntity responseEntity = response.getEntity();

            // The response body is consumed before the status check, so it is released on both the
            // success path and the failure path.
            if(responseEntity != null) {
                responseEntity.consumeContent();
            }

            // Codes above 300 mean failure, and 300 or below count as stopped.
            if (response_code > 300) {
                Log.w("BeaconRanger", "stop session request failed. response code = " + response_code);
                return false;
            }

            Log.i("BeaconRanger", "stop request is sent successfully.");
            return true;
        } catch (UnsupportedEncodingException e) {
            Log.i("BeaconRanger", "UnsupportedEncodingException. Invalid session id.");
        } catch (SSLHandshakeException e) {
            Log.i("BeaconRanger", "SSLHandShake Exception when stop session");
        } catch (IOException e) {
            Log.i("BeaconRanger", "IOException when stop session");
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean result) {

        if (result)
            listener.onStopped();
        else
            listener.onStopFailed();
    }

    /**
     * A DELETE request built on the entity-enclosing base class, so setEntity can attach the JSON
     * body.
     */
    private class DeleteRequest extends HttpEntityEnclosingRequestBase {
        public DeleteRequest(String url) {
            super.setURI(URI.create(url));
        }

        @Override
        public String getMethod() {
            return "DELETE";
        }
    }
}
