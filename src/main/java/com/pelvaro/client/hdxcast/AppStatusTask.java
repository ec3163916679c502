/*
 * Fetches a session's status document over HTTP on a background thread and reports one of three
 * outcomes to a listener. doInBackground gets a client from HttpClientFactory, sends a GET to the
 * URL given as the first argument, and turns the body into an AppStatusResult via parseStatus.
 * onPostExecute then maps that result to onError, onRunning or onNotRunning on the UI thread.
 * Every failure path yields a result with success false and an empty status.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientFactory;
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

/**
 * Task to get the state of a HUB session
 */
public class AppStatusTask extends AsyncTask<String, Void, AppStatusResult> {

	private AppStatusListener listener;

	public AppStatusTask(AppStatusListener listener) {
		this.listener = listener;
	}

	protected AppStatusResult doInBackground(String... args) {
		String url = args[0];
		Log.i("HubScreen", "GetAppStatus.start " + url);
		AppStatusResult result = null;
		HttpClient client = null;
		try {
			client = HttpClientFactory.getClient();
		} catch (SSLFactoryException e2) {
			e2.printStackTrace();
			// Without a client no request can be made, so the task ends here with a failed result.
			result = new AppStatusResult(false, "");
			return result;
		}

		HttpGet get = new HttpGet(url);
		try {
			HttpResponse resp = client.execute(get);
			int responseCode = resp.getStatusLine().getStatusCode();

			// Only codes above 300 count as failure; 300 itself and every 2xx code go on to
			// parsing.
			if (responseCode > 300) {
				Log.w("HubScreen",
						"get app status request failed. response code = "
								+ responseCode);
				result = new AppStatusResult(false, "");
			} else {
				// parse the response body
				HttpEntity entity = resp.getEntity();
				// Reads the body before the null check below; a response without a body
				// yields empty text.
				String responseText = entity != null ? EntityUtils.toString(entity, "utf-8") : "";

				if (entity != null)
					entity.consumeContent();

				// A body with no "state" element, or one that fails to parse, gives an empty
				// status, and the request still counts as a success.
				String status = parseStatus(responseText);
				Log.i("HubScreen",
						"GetAppStatusResult.get status success. status: "
								+ status);
				result = new AppStatusResult(true, status);
			}
		} catch (SSLHandshakeException e) {
			Log.e("HubScreen", "SSLHandShake Exception when get status");
			e.printStackTrace();
			result = new AppStatusResult(false, "");
		} catch (IOException e) {
			Log.e("HubScreen", "IOException when get status");
			result = new AppStatusResult(false, "");
		}
		return result;
	}

	@Override
	protected void onPostExecute(AppStatusResult result) {
		// For example, success with status "RUNNING" calls onRunning, while success with an empty
		// status calls onNotRunning.
		if (!result.success)
			listener.onError();
		else if (result.status.equalsIgnoreCase("running"))
			listener.onRunning();
		else
			listener.onNotRunning();
	}

	/**
	 * Parse hub connection status XML
	 * 
	 * @param xml
	 *            XML to be parsed
	 * @return the text of the "state" element, or an empty string
	 */
	private static String parseStatus(String xml) {
		String status = "";
		XmlPullParserFactory pullParserFactory;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(xml));

			int event = parser.getEventType();
			// Each "state" start tag overwrites status, so if there are several such elements the
			// text of the last one is returned.
			while (event != XmlPullParser.END_DOCUMENT) {
				String name = parser.getName();
				switch (event) {
				case XmlPullParser.START_TAG:
					if ("state".equals(name)) {
						status = parser.nextText();
					}
					break;
				}
				event = parser.next();
			}
			return status;
		} catch (XmlPullParserException e) {
			Log.w("HubScreen", "XmlPullParserException");
		} catch (IOException e) {
			Log.w("HubScreen", "IOException");
		}
		// Reached only after a parse or read error; any status found before the error is
		// discarded.
		return "";
	}
}
