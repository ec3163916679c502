/*
 * Fetches an application's status document over HTTP off the main thread and reports the outcome
 * to an AppStatusListener. doInBackground sends a GET to the given URL using the heartbeat client
 * from HttpClientFactory, reads the body as UTF-8 and hands it to parseStatus, which pulls out the
 * text of the state element. The resulting AppStatusResult carries a success flag and that status,
 * and onPostExecute turns it into exactly one listener callback.
 */
package beacon;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import com.pelvaro.client.hdxcast.AppStatusResult;

public class AppStatusTask extends AsyncTask<String, Void, AppStatusResult> {

    private AppStatusListener listener;

    public AppStatusTask(AppStatusListener l) {
        this.listener = l;
    }

    /**
     * Parses the input as XML. Each state element overwrites the previous value, so the last one
     * wins. Returns "" when there is no state element or parsing fails.
     */
    private static String parseStatus(String jsonString) {

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(jsonString));

            String status = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if ("state".equals(tag)) {
                            // nextText leaves the parser on the matching end tag, so the
                            // parser.next() below resumes after the element.
                            status = parser.nextText();
                        }
                    case XmlPullParser.END_TAG:
                        break;
                    case XmlPullParser.TEXT:

                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            return status;

        } catch (XmlPullParserException ex) {
            Log.w("BeaconRanger", "XmlPullParserException");
        } catch (IOException ex) {
            Log.w("BeaconRanger", "IOException");
        }

        // A parse failure gives the same "" as a document without a state element, so callers
        // cannot tell the two apart.
        return "";
    }

    /**
     * Expects the status URL in params[0]. A client setup failure, a status code above 300, an SSL
     * handshake failure or any other I/O error each return a result with success false.
     */
    @Override
    protected AppStatusResult doInBackground(String... params) {

        String url = params[0];
        Log.i("BeaconRanger", "get app status url is " + url);
        HttpClient client;
        try {
            client = HttpClientFactory.getHeartbeatClient();
        } catch (SSLFactoryException e) {
            e.printStackTrace();
            return new AppStatusResult(false, "");
        }
        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            int response_code = response.getStatusLine().getStatusCode();

            if(response_code > 300) {
                Log.w("BeaconRanger", "get session status request failed. response code = " + response_code);
                return new AppStatusResult(false, "");
            }

            HttpEntity entity = response.getEntity();
            //EntityUtils.toString() close stream automatically
            String str_response = entity != null ? EntityUtils.toString(entity, "utf-8") : "";
            Log.i("BeaconRanger", "get status reponse is " + str_response);
            if (entity != null) {
                entity.consumeContent();
            }
            // A body that parses badly still gives success true with an empty status, which
            // onPostExecute reports as not running.
            String status = parseStatus(str_response);

            return new AppStatusResult(true, status);
        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            Log.e("BeaconRanger", "SSLHandShake Exception when get status");
            return new AppStatusResult(false, "");
        } catch (IOException e) {
            Log.e("BeaconRanger", "IOException when get status");
        }

        return new AppStatusResult(false, "");
    }

    /**
     * Runs on the main thread. Statuses compare case-insensitively, so "Running" or "RUNNING"
     * calls onRunning, while any other text, including "", calls onNotRunning.
     */
    @Override
    protected void onPostExecute(AppStatusResult result) {

        if(!result.success) {
            listener.onStatusError();
            return;
        }

        if(result.status.equalsIgnoreCase("running")){
            listener.onRunning();
        } else {
            listener.onNotRunning();
        }
    }
}
