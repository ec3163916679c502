/*
 * Asks a casting hub to start its app: doInBackground posts a JSON body with mode and version to
 * args[0] on a background thread, parseReply turns the XML answer into a HubConnectResult, and
 * onPostExecute passes that result to the StartAppListener on the main thread. Caught failures
 * become a HubUtil.errorEvent carried in the result rather than an exception.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
import java.io.StringReader;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Starts the casting app on the hub: posts the mode and protocol version to the app url
 * (args: url, mode, version) and reads the display size, pin and session key from the reply.
 */
class ConnectionTask extends AsyncTask<String, Void, HubConnectResult> {
	/**
	 * Receives exactly one callback per run, success or failure, from onPostExecute.
	 */
	private final StartAppListener listener;

	ConnectionTask(StartAppListener listener) {
		this.listener = listener;
	}

	@Override
	protected HubConnectResult doInBackground(String... args) {
		Log.i("HubScreen", "ConnectionTask.start " + args[0]);
		BasicHttpParams httpParams = new BasicHttpParams();
		// Only the connection timeout is set, at ten seconds; no read timeout is set here.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient client;
		try {
			// A client that can't be made ends the task before any request, as an SSL factory
			// error.
			client = HttpClientFactory.createClient(httpParams, 55555, HttpClientFactory.getHttpsPort());
		} catch (SSLFactoryException e) {
			return HubConnectResult.failure(HubUtil.errorEvent.SslFactoryException);
		}

		try {
			JSONObject body = new JSONObject();
			body.put("mode", args[1]);
			body.put("version", args[2]);
			StringEntity entity = new StringEntity(body.toString());
			entity.setContentType(new BasicHeader("Content-Type", "application/json"));
			HttpPost post = new HttpPost(args[0]);
			post.setEntity(entity);

			HttpResponse resp = client.execute(post);
			int responseCode = resp.getStatusLine().getStatusCode();
			HttpEntity responseEntity = resp.getEntity();
			// Status codes up to 300 are taken as success; above that, or with no body, the start
			// counts as failed.
			if (responseCode > 300 || responseEntity == null) {
				Log.w("HubScreen", "start app request failed. response code = " + responseCode);
				return HubConnectResult.failure(HubUtil.errorEvent.StartFailed);
			}
			return parseReply(EntityUtils.toString(responseEntity, "utf-8"));
		} catch (JSONException e) {
			return HubConnectResult.failure(HubUtil.errorEvent.StartFailed);
		} catch (SSLHandshakeException e) {
			if (e.getCause() instanceof CertificateException) {
				return HubConnectResult.failure(HubUtil.errorEvent.SSLCertUntrusted);
			}
			return HubConnectResult.failure(HubUtil.errorEvent.SSLInitContextFailure);
		} catch (SSLException e) {
			return HubConnectResult.failure(HubUtil.errorEvent.SSLInitContextFailure);
		} catch (IOException e) {
			Log.e("HubScreen", "IOException when start app");
			return HubConnectResult.failure(HubUtil.errorEvent.StartFailed);
		}
	}

	/**
	 * The reply holds width, height, pin and token elements; a missing or non-positive size is
	 * an invalid resolution.
	 */
	static HubConnectResult parseReply(String xml) {
		String width = "", height = "", pin = "", token = "";
		try {
			XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
			parser.setInput(new StringReader(xml));
			// Walks all events and reads only start tags; unknown elements are skipped, and a
			// repeated element keeps its last value.
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event != XmlPullParser.START_TAG) {
					continue;
				}
				switch (parser.getName()) {
				case "width":
					width = parser.nextText().trim();
					break;
				case "height":
					height = parser.nextText().trim();
					break;
				case "pin":
					pin = parser.nextText().trim();
					break;
				case "token":
					token = parser.nextText().trim();
					break;
				default:
					break;
				}
			}
		} catch (XmlPullParserException | IOException e) {
			return HubConnectResult.failure(HubUtil.errorEvent.StartFailed);
		}
		// A missing width or height leaves an empty string, which parseInt rejects; for example
		// width 1920 and height 1080 succeed, while height 0 or "abc" give InvalidResolution. Pin
		// and token may stay empty.
		try {
			int w = Integer.parseInt(width);
			int h = Integer.parseInt(height);
			if (w <= 0 || h <= 0) {
				return HubConnectResult.failure(HubUtil.errorEvent.InvalidResolution);
			}
			return new HubConnectResult(true, w, h, pin, token);
		} catch (NumberFormatException e) {
			return HubConnectResult.failure(HubUtil.errorEvent.InvalidResolution);
		}
	}

	@Override
	protected void onPostExecute(HubConnectResult result) {
		// Runs on the main thread, so the listener may touch the UI.
		if (result.success) {
			listener.onStartSuccess(result.width, result.height, result.pin, result.sessionKey);
		} else {
			listener.onStartFailed(result.error);
		}
	}
}
