/*
 * Sends SCardCancel for one context handle through callWithPcscParameters and returns the reply as
 * a Response bound to this request's function name, or null when no reply arrives or parsing
 * throws.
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

public class ChromeRequestPcscCancel
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscCancel.this.pcscFunction);
		}

	}

	/**
	 * 10000 is a shorter limit than the 240000 that the connect and transaction requests pass to
	 * the superclass.
	 */
	private static final long msTimeoutForResponse = 10000L;
	public ChromeRequestPcscCancel(Context androidContext,
	                                      ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardCancel", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(int hContext) {
		try {
			final JSONArray argsArray = new JSONArray();
			// The handle travels as an unsigned value in a Long, so 0x80000000 (int -2147483648)
			// becomes 2147483648.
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
