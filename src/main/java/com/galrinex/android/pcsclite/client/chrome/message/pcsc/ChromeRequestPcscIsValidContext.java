/*
 * Checks a context handle with SCardIsValidContext: the handle is the only argument, and the
 * Response adds no fields, so the outcome is whatever its superclass parses from the reply. A null
 * reply or a JSONException makes call return null instead of a Response.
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

public class ChromeRequestPcscIsValidContext
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscIsValidContext.this.pcscFunction);
		}
	}

	/**
	 * 10000 is passed to the superclass along with the function name.
	 */
	private static final long msTimeoutForResponse = 10000L;

	public ChromeRequestPcscIsValidContext(Context androidContext,
	                                       ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardIsValidContext", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(int hContext) {
		try {
			final JSONArray argsArray = new JSONArray();
			// The mask keeps the handle's 32 bits as a non-negative Long, so -2 becomes
			// 4294967294.
			argsArray.put(Long.valueOf(hContext & 0xffffffffL));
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
