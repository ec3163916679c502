/*
 * Downloads a device description from a host on fixed port 55555 and extracts an SSL port, a spec
 * version and a device id for a listener. doInBackground builds the URL from the host in the first
 * argument, fetches the body and calls parseDeviceXml. That method fills the instance fields
 * sslPort, specVersion, uuid and parseFailed, which doInBackground then reads back into a
 * DeviceInfo. Any HTTP, read or parse failure yields a failed DeviceInfo with port string "65536"
 * and an empty version and id, and onPostExecute forwards either outcome to the listener.
 */
package com.pelvaro.client.hdxcast;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Task to parse setup service description
 */
public class DeviceInfoTask extends
		AsyncTask<String, Void, DeviceInfo> {
	private String sslPort = "";
	private String specVersion = "";
	private String uuid = "";
	/**
	 * Set by parseDeviceXml on a parser or read error and checked by doInBackground right after
	 * parsing.
	 */
	private boolean parseFailed = false;
	private final DeviceInfoListener listener;

	public DeviceInfoTask(DeviceInfoListener listener) {
		this.listener = listener;
	}

	/**
	 * Parse setup service XML
	 * 
	 * @param xml
	 *            The XMl to be parsed
	 */
	private void parseDeviceXml(String xml) {
		XmlPullParserFactory pullParserFactory;
		try {
			pullParserFactory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = pullParserFactory.newPullParser();
			parser.setInput(new StringReader(xml));

			int event = parser.getEventType();
			// Collects text from the specVersion, major and minor elements in document order; for
			// example, major 1 and minor 2 give "1.2".
			StringBuilder strversion = new StringBuilder();
			while (event != XmlPullParser.END_DOCUMENT) {

				switch (event) {
				case XmlPullParser.START_TAG:
					String name = parser.getName();
					int item = -1;
					// Maps the tag name to a small code so the second switch can choose what to
					// read; other tags keep -1 and are skipped.
					switch (name) {
					case "SSL":
						item = 0;
						break;
					case "specVersion":
						item = 1;
						break;
					case "major":
						item = 2;
						break;
					case "minor":
						item = 3;
						break;
					case "UDN":
						item = 4;
					default:
						break;
					}

					switch (item) {
					case 0:
						sslPort = parser.nextText().trim();
						break;
					case 3:

						// Only text directly after the start tag is taken, and minor is prefixed
						// with a dot to join it to the major number.
						if (parser.next() == XmlPullParser.TEXT) {
							strversion.append(".");
							strversion.append(parser.getText());
						}
						break;
					case 2:

						if (parser.next() == XmlPullParser.TEXT) {
							strversion.append(parser.getText());
						}
						break;
					case 1:

						// Any text right after the specVersion start tag is appended too;
						// surrounding whitespace is removed by the trim after the loop.
						if (parser.next() == XmlPullParser.TEXT) {
							strversion.append(parser.getText());
						}
						break;
					case 4:
						uuid = parser.nextText().trim();
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}

				event = parser.next();
			}
			specVersion = strversion.toString().trim();
		} catch (XmlPullParserException e) {
			parseFailed = true;
			Log.w("HubScreen", "XmlPullParserException");
		} catch (IOException e) {
			parseFailed = true;
			Log.w("HubScreen", "IOException");
		}
	}

	@Override
	protected DeviceInfo doInBackground(String... args) {
		String url = "http://" + args[0] + ":55555/device-details.xml";
		HttpClient client = new DefaultHttpClient();
		// Connecting and reading the response are each limited to 3 seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 3000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 3000);

		try {
			HttpGet get = new HttpGet(url);
			HttpResponse resp = client.execute(get);
			int responseCode = resp.getStatusLine().getStatusCode();

			if (responseCode > 300) {
				Log.w("HubScreen",
						"get device detail failed. response code = "
								+ responseCode);
				return new DeviceInfo(false, "65536", "", "");
			}

			HttpEntity entity = resp.getEntity();
			if (entity == null) {
				Log.w("HubScreen",
						"get device detail failed. can not get response body");
				return new DeviceInfo(false, "65536", "", "");
			}

			String responseText = EntityUtils.toString(entity, "utf-8");
			parseDeviceXml(responseText);
			if (parseFailed) {
				return new DeviceInfo(false, "65536", "", "");
			}
			// Drops the first five characters, so "uuid:abcd" becomes "abcd"; this relies on the
			// prefix sitting at the start.
			if (uuid.contains("uuid:")) {
				uuid = uuid.substring(5);
			}

			Log.i("HubScreen", "ssl port: " + sslPort + ";specVersion="
					+ specVersion + ";uuid: " + uuid);

			return new DeviceInfo(true, sslPort, specVersion, uuid);

		} catch (IOException e) {
			Log.i("HubScreen", "IOException when get ssl info");
			return new DeviceInfo(false, "65536", "", "");
		} finally {
			// Runs on every return path, including the early failures, so the client's connections
			// are released.
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(DeviceInfo result) {
		if (!result.success) { // cannot retrieve ssl port info
			listener.onDeviceInfo(false, "65536", "", "");
		} else {
			listener.onDeviceInfo(true, result.sslPort, result.specVersion,
					result.uuid);
		}
	}

}
