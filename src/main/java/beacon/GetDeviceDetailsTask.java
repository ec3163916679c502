/*
 * Fetches a device's device-details XML and fills a ServerInfo with its SSL port, spec version,
 * friendly name and session id, then hands it to a DeviceDetailsCallback. doInBackground builds
 * the URL from the host in params[0], starts from ServerInfo.forEnabled() and lets
 * parseDeviceDetails write fields into that object in place. HTTP error codes and I/O failures
 * return ServerInfo.forDisabled() instead. Diagnostics go to the injected LogSink.
 */
package beacon;

import android.os.AsyncTask;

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

import com.pelvaro.client.pasdk.beacon.LogcatFactory.LogSink;
import com.pelvaro.client.pasdk.beacon.ServerInfo;

public class GetDeviceDetailsTask extends AsyncTask<String, Void, ServerInfo> {

    private final DeviceDetailsCallback listener;
    private final LogSink logger;

    public GetDeviceDetailsTask(final DeviceDetailsCallback l, LogSink logger) {
        this.listener = l;
        this.logger = logger;
    }

    /**
     * Writes into result as each element is met, so a later duplicate overwrites an earlier value.
     * If parsing throws partway, the fields set so far remain and version is left unassigned.
     */
    private void parseDeviceDetails(String jsonString, ServerInfo result) {
        String tag;

        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(jsonString));

            int eventType = parser.getEventType();
            // Collects text across the specVersion, major and minor cases. It is assigned to
            // result only after the whole document has been read.
            StringBuilder version = new StringBuilder();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        tag = parser.getName();

                        switch (tag) {
                            case "SSL":
                                result.port = parser.nextText().trim();
                                break;
                            case "specVersion":
                                // Unlike nextText, next() consumes only one event, and text is
                                // appended only when the tag is immediately followed by text
                                // rather than by a child tag.
                                if (parser.next() == XmlPullParser.TEXT)
                                    version.append(parser.getText());
                                break;
                            case "major":
                                if (parser.next() == XmlPullParser.TEXT)
                                    version.append(parser.getText());
                                break;
                            case "minor":
                                // The minor text gets a dot in front, so major text "1" followed
                                // by minor text "0" builds "1.0".
                                if (parser.next() == XmlPullParser.TEXT) {
                                    version.append(".");
                                    version.append(parser.getText());
                                }
                                break;
                            case "friendlyName":
                                result.name = parser.nextText().trim();
                                break;
                            case "UDN":
                                result.sessionId = parser.nextText().trim();

                                // Drops the first five characters when the value contains "uuid:",
                                // so "uuid:abc-123" becomes "abc-123".
                                if(result.sessionId.contains("uuid:")) {
                                    result.sessionId = result.sessionId.substring(5);
                                }
                                break;
                            default:
                                break;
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

            // Trimming removes surrounding whitespace picked up from text events.
            result.version = version.toString().trim();
        } catch (XmlPullParserException ex) {
            logger.printWithPriority(5, "XmlPullParserException");
        } catch (IOException ex) {
            logger.printWithPriority(5, "IOException");
        }
    }

    @Override
    protected ServerInfo doInBackground(String... params) {
        String serverAddress = params[0];
        String url = "http://" + serverAddress + ":55555" + "/device-details.xml";
        HttpClient client = new DefaultHttpClient();
        HttpParams httpParams = client.getParams();
        // Only the connect timeout of 3000 ms is set; reads are not bounded here.
        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
        try {
            HttpGet request = new HttpGet(url);
            HttpResponse response = client.execute(request);
            int response_code = response.getStatusLine().getStatusCode();

            // Codes above 300 give the disabled ServerInfo rather than a partly filled one.
            if(response_code > 300) {
                logger.printWithPriority(5, "get session status request failed. response code = " + response_code);
                return ServerInfo.forDisabled();
            }

            String str_response = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), "utf-8") : "";
            ServerInfo result = ServerInfo.forEnabled();
            parseDeviceDetails(str_response, result);
            logger.log("GetDeviceDetailsTask.name="+result.name
                    +";specVersion="+result.version
                    +";sslPort="+result.port
                    +";uuid="+result.sessionId);
            return result;
        } catch (IOException e) {
            logger.log("IOException when get hub name");
        } finally {
            // Runs on every path, including after the returns above, and releases the connections
            // of the client built for this call.
            client.getConnectionManager().shutdown();
        }

        return ServerInfo.forDisabled();
    }

    /**
     * Runs on the main thread and forwards result.flag alongside the object, so the listener
     * receives whatever flag forEnabled or forDisabled set.
     */
    @Override
    protected void onPostExecute(ServerInfo result) {
        listener.onDeviceDetails(result.flag, result);
    }
}
