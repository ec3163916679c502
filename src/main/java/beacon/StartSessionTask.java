/*
 * Starts a remote session by posting a file's contents to a URL, then reports either the returned
 * token and location or a ConnectEvent describing the failure. doInBackground takes the URL in
 * params[0] and the file text in params[1]. It builds a client from HttpClientFactory with a
 * 10-second connect timeout, wraps the Base64 of the text in a JSON body and posts it. parseToken
 * pulls the token from the XML reply, and the first Location header supplies the location.
 */
package beacon;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.pelvaro.client.pasdk.beacon.IHubSession.ConnectEvent;
import com.pelvaro.client.pasdk.beacon.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import results.StartResult;

public class StartSessionTask extends AsyncTask<String, Void, StartResult> {

    private SessionStartListener listener;

    public StartSessionTask(SessionStartListener l) {
        this.listener = l;
    }

    /**
     * Returns the text of the last token element, or "" when that element is missing or the reply
     * is not parseable XML.
     */
    private static String parseToken(String jsonString) {

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(jsonString));

            String token = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if ("token".equals(tag)) {
                            token = parser.nextText();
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
            return token;

        } catch (XmlPullParserException ex) {
            Log.w("BeaconRanger", "XmlPullParserException");
        } catch (IOException ex) {
            Log.w("BeaconRanger", "IOException");
        }

        return "";
    }

    /**
     * Failures map to events by stage. Client creation maps to InitSSLContextFailed and body
     * building to ICAFormatInvalid. A status above 300 or a missing body maps to CANNOT_START_APP,
     * handshake errors to SSLCertNotTrusted or SSLConnectionFailed, and other I/O errors to
     * IOExceptionWhenStart.
     */
    @Override
    protected StartResult doInBackground(String... params) {


        String url = params[0];
        Log.i("BeaconRanger", "start app url is " + url);

        BasicHttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
        HttpClient client;
        try {
            client = HttpClientFactory.createClient(httpParams,
                    55555,
                    HttpClientFactory.getHeartbeatPort());
        } catch(SSLFactoryException e) {
            e.printStackTrace();
            return StartResult.failed(ConnectEvent.InitSSLContextFailed);
        }

        JSONObject obj = new JSONObject();

        HttpPost request = new HttpPost(url);
        try {

            // Encodes the text as UTF-8 before Base64. Base64.DEFAULT wraps long output into
            // lines, and JSONObject escapes those line breaks when serialising.
            byte[] icbytes = params[1].getBytes("UTF-8");
            String icafilebase64 = Base64.encodeToString(icbytes, Base64.DEFAULT);

            Log.i("BeaconRanger", "StartSessionTask.got ica file Base 64");

            obj.put("icafile", icafilebase64);
        } catch (JSONException e1) {
            e1.printStackTrace();
            return StartResult.failed(ConnectEvent.ICAFormatInvalid);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return StartResult.failed(ConnectEvent.ICAFormatInvalid);
        }

        try {
            StringEntity entity = new StringEntity(obj.toString());
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(entity);

            Log.i("BeaconRanger", "StartSessionTask.before execute post.");
            HttpResponse response = client.execute(request);

            int response_code = response.getStatusLine().getStatusCode();
            // The error body is consumed so the connection can be released. A failure while
            // consuming it is ignored because the result is already a failure.
            if (response_code > 300) {
                Log.e("BeaconRanger", "post request to beacon failed.status code=" + response.getStatusLine().getStatusCode());
                HttpEntity errorEntity = response.getEntity();
                if (errorEntity != null) {
                    try {
                        errorEntity.consumeContent();
                    } catch (IOException ignored) {
                    }
                }
                return StartResult.failed(ConnectEvent.CANNOT_START_APP);
            }

            HttpEntity responseEntity = response.getEntity();
            if (responseEntity == null) {
                return StartResult.failed(ConnectEvent.CANNOT_START_APP);
            }

            // No charset is given, so the reply is decoded with the entity's declared charset or
            // the library default.
            String result = EntityUtils.toString(responseEntity);
            // The response carries the session token, so only its length is logged
            Log.i("BeaconRanger", "start app post response length=" + result.length());

            responseEntity.consumeContent();

            // parseToken reports parse errors as an empty string, so a reply without a usable
            // token still succeeds, with token "".
            String token = parseToken(result);
            String location = "";

            // Only the first Location header is used; location stays "" when none is sent.
            Header[] locationHeaders = response.getHeaders("Location");
            if (locationHeaders.length > 0) {
                location = response.getHeaders("Location")[0].getValue();
            }

            Log.i("BeaconRanger", "StartSessionTask.post success.");
            return StartResult.succeeded(token, location);

        } catch (SSLHandshakeException e) {
            e.printStackTrace();
            if(e.getCause() instanceof CertificateException) {
                return StartResult.failed(ConnectEvent.SSLCertNotTrusted);
            }
            return StartResult.failed(ConnectEvent.SSLConnectionFailed);
        } catch (IOException e) {
            e.printStackTrace();
            return StartResult.failed(ConnectEvent.IOExceptionWhenStart);
        }
    }

    /**
     * Runs on the main thread and calls exactly one of onConnected or onConnectFailed.
     */
    @Override
    protected void onPostExecute(StartResult result) {
        if(result.isSuccess()){
            listener.onConnected(result.getToken(), result.getLocation());
        } else {
            listener.onConnectFailed(result.getEvent());
        }
    }
}
