/*
 * Ends a casting session by sending an HTTP DELETE with the JSON body {"token": sessionId} to the
 * given URL, then tells a listener whether it worked. doInBackground takes the URL and the session
 * token as its two arguments and builds a client through HttpClientFactory with a 10-second
 * connect timeout. It returns true only for a response code of 300 or below, and onPostExecute
 * turns that into onStopSucceeded or onStopFailed.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvaro.client.hdxcast.ssl.HttpClientFactory;
import com.pelvaro.client.hdxcast.ssl.SSLFactoryException;

import java.io.IOException;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Task used to stop the current hub casting session
 */
public class StopAppTask extends AsyncTask<String, Void, Boolean> {
	private StopAppListener listener;

	public StopAppTask(StopAppListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String url = params[0];
		Log.i("HubScreen", "StopAppTask.start " + url);
		String sessionId = params[1];

		BasicHttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpClient client = null;

		try {
			// Passes 55555 and the factory's HTTPS port along with the timeout settings; a factory
			// error ends the task as a failure.
			client = HttpClientFactory.createClient(httpParams, 55555,
					HttpClientFactory.getHttpsPort());
		} catch (SSLFactoryException e2) {
			e2.printStackTrace();
			return false;
		}

		JSONObject json = new JSONObject();
		try {
			json.put("token", sessionId);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return false;
		}

		StringEntity requestEntity;
		try {
			requestEntity = new StringEntity(json.toString());
			requestEntity.setContentType(new BasicHeader("Content-Type",
					"application/json"));
			// The token travels in the request body, which HttpDelete from the same library cannot
			// carry, so DeleteRequest is used instead.
			HttpEntityEnclosingRequestBase req = new DeleteRequest(url);
			req.setEntity(requestEntity);

			HttpResponse resp = client.execute(req);
			int responseCode = resp.getStatusLine().getStatusCode();
			// The body is drained before the status check so the connection is freed whichever
			// branch returns.
			HttpEntity entity = resp.getEntity();
			if (entity != null) {
				entity.consumeContent();
			}
			if (responseCode > 300) {
				Log.w("HubScreen",
						"stop session request failed. response code = "
								+ responseCode);
				return false;
			} else {
				Log.i("HubScreen", "stop request is sent successfully.");
				return true;
			}
		} catch (SSLHandshakeException e) {
			Log.e("HubScreen", "SSLHandShake Exception when stop session");
			return false;
		} catch (IOException e) {
			Log.e("HubScreen", "IOException when stop session");
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (success) {
			listener.onStopSucceeded();
		} else {
			listener.onStopFailed();
		}

		Log.i("HubScreen", "StopAppTask.onPostExecute.success?" + success);
	}

	/**
	 * Reports DELETE as its method while inheriting body support from
	 * HttpEntityEnclosingRequestBase.
	 */
	private class DeleteRequest extends HttpEntityEnclosingRequestBase {
		public DeleteRequest(final String uri) {
			setURI(URI.create(uri));
		}

		@Override
		public String getMethod() {
			return "DELETE";
		}
	}
}
