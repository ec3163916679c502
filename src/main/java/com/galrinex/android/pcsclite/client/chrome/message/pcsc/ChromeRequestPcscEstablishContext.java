/*
 * Opens a PC/SC context with SCardEstablishContext for a given scope and returns the new context
 * handle read from the reply. The argument array follows the standard call's shape: the scope,
 * then two reserved slots sent as JSON null. A null reply or a JSONException leads to null.
 */
package com.galrinex.android.pcsclite.client.chrome.message.pcsc;

import android.content.Context;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeRequestPcsc;
import com.galrinex.android.pcsclite.client.chrome.message.ChromeResponseToFunctionResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcscEstablishContext
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected int hContext;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscEstablishContext.this.pcscFunction);
			// The handle at payload position 1 is read as an int, the same signed form that the
			// other requests take and then mask before sending.
			hContext = jsonPayload.getInt(1);
		}

		public int context() {
			return hContext;
		}

	}

	/**
	 * 20000 is passed to the superclass along with the function name.
	 */
	private static final long msTimeoutForResponse = 20000L;

	public ChromeRequestPcscEstablishContext(Context androidContext,
	                                         ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardEstablishContext", androidContext, chromeBroadcastReceiver, msTimeoutForResponse);
	}

	public Response call(int scope) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(scope & 0xffffffffL));
			argsArray.put(JSONObject.NULL);
			argsArray.put(JSONObject.NULL);
			final JSONObject response = callWithPcscParameters(argsArray);
			if (response != null) {
				return new Response(response);
			}
		} catch (JSONException e) {
			Log.e("galriNex", e.getMessage());
		}
		return null;
	}

}
