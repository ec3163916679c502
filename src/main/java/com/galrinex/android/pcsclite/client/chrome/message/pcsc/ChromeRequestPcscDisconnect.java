/*
 * Sends SCardDisconnect for a card handle together with a disposition value and wraps the reply in
 * a Response that carries only what its superclass parses. Both arguments go out as unsigned
 * 32-bit values held in Longs, and no reply or a JSONException yields null.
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

public class ChromeRequestPcscDisconnect
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscDisconnect.this.pcscFunction);
		}

	}

	private static final long msTimeoutForResponse = 10000L;

	public ChromeRequestPcscDisconnect(Context androidContext,
	                                 ChromeBroadcastReceiver chromeBroadcastReceiver) {
		// Passes the function name and the 10000 value up to the superclass; each Response is then
		// built with this instance's pcscFunction, so it can only exist inside a request.
		super("SCardDisconnect", androidContext, chromeBroadcastReceiver, msTimeoutForResponse);
	}

	public Response call(int hCard, int disposition) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
			argsArray.put(Long.valueOf(disposition & 0xffffffffL));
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
