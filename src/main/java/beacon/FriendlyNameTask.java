/*
 * Looks up a device's friendly name off the main thread and passes it to a FriendlyNameCallback.
 * doInBackground fetches the device-details XML from the host given in params[0], and
 * parseFriendlyName extracts the friendlyName element's text. onPostExecute then forwards the
 * success flag and the name.
 */
package beacon;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import results.NameResult;

public class FriendlyNameTask extends AsyncTask<String, Void, NameResult> {

    private final FriendlyNameCallback listener;

    public FriendlyNameTask(FriendlyNameCallback l) {
        this.listener = l;
    }

    /**
     * Reads the input as XML and returns the text of the last friendlyName element. Returns ""
     * when there is no such element or the XML cannot be parsed.
     */
    private static String parseFriendlyName(String jsonString) {


        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(jsonString));

            String name = "";

            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        String tag = parser.getName();
                        if ("friendlyName".equals(tag)) {
                            name = parser.nextText();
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
            return name;

        } catch (XmlPullParserException ex) {
            Log.w("BeaconRanger", "XmlPullParserException");
        } catch (IOException ex) {
            Log.w("BeaconRanger", "IOException");
        }

        return "";
    }

    @Override
    protected NameResult doInBackground(String... params) {

        String url = "http://" + params[0] + ":55555" + "/device-details.xml";
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        // Limits only the time to establish the connection, to 3000 ms; no socket read timeout is
        // set here.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            int response_code = response.getStatusLine().getStatusCode();

            // Codes above 300 fail the lookup; 300 and lower codes go on to parsing.
            if(response_code > 300) {
                Log.w("BeaconRanger", "get session status request failed. response code = " + response_code);
                return new NameResult(false, "");
            }

            String str_response = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "utf-8") : "";
            String name = parseFriendlyName(str_response);
            Log.i("BeaconRanger", "name: " + name);

            // Success here only means the request completed; the name may be "" if the body had no
            // friendlyName element.
            return new NameResult(true, name);
        } catch (IOException e) {
            Log.i("BeaconRanger", "IOException when get hub name");
        }

        return new NameResult(false, "");
    }

    /**
     * Runs on the main thread. A failed result passes null rather than "" as the name.
     */
    @Override
    protected void onPostExecute(NameResult result) {

        if(!result.success) {
            listener.onFriendlyName(false, null);
            return;
        }

        listener.onFriendlyName(true, result.name);
    }
}
