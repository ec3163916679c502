/*
 * Builds a JSON message with a type element and a data element, and broadcasts it as a string
 * extra on an intent. The intent is addressed to the system package and carries the connector's
 * extension id. Subclasses fix the type through the constructor and pass the message body to
 * sendWithData. The stored context is reused for every send.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequest extends ChromeMessage {

	protected static final String CHROME_ARC_PACKAGE_ID = "android";
	protected static final String EXTRA_ARC_EXTENTION_ID = "org.chromium.arc.ExtensionId";
	protected static final String ACTION_CHROME_SEND_MSG = "org.chromium.arc.SEND_CHROME_MESSAGE";

	protected String requestType;
	protected Context context;

	public ChromeRequest(String requestType, Context context){
		this.requestType = requestType;
		this.context = context;
	}

	public void sendWithData(Object data) throws JSONException{
		Intent intent = new Intent(ACTION_CHROME_SEND_MSG);

		// These are required (used internally in ARC)...
		intent.setPackage(CHROME_ARC_PACKAGE_ID);
		intent.putExtra(EXTRA_ARC_EXTENTION_ID, CHROME_SMART_CARD_CONNECTOR_ID);

		// ...the rest is specific to the payload
		JSONObject requestJson = new JSONObject();
		requestJson.put(ELEMENT_TYPE, requestType);
		requestJson.put(ELEMENT_DATA, data);

		// Ping and pong messages are left out of the log, so keep-alive exchanges don't crowd out
		// other traffic even when message logging is on.
		if (messageLoggingEnabled() &&
			!requestType.equals(ChromeRequestPing.TYPE_PING) &&
			!requestType.equals(ChromeResponsePong.TYPE_PONG)){
			Log.d(TAG, String.format("Sending ARC message:\n%s", requestJson.toString(3)));
		}

 		// The broadcast carries the compact JSON string; only the logged copy is indented.
 		intent.putExtra(EXTRA_ARC_REQUEST, requestJson.toString() );
		context.sendBroadcast(intent);
	}

	@Override
	public String toString(){
		return String.format("[%s]",  requestType);
	}

}
