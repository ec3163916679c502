/*
 * Sends the PC/SC SCardBeginTransaction call for one card handle through the inherited
 * callWithPcscParameters and wraps the reply in the inner Response, which only binds it to this
 * request's function name; a missing reply and a JSONException both end in null.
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

public class ChromeRequestPcscBeginTransaction
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscBeginTransaction.this.pcscFunction);
		}

	}

	private static final long msTimeoutForResponse = 240000L;
	public ChromeRequestPcscBeginTransaction(Context androidContext,
	                                      ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardBeginTransaction", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(int hCard) {
		try {
			final JSONArray argsArray = new JSONArray();
			// Masking widens the int to its unsigned 32-bit value, so a handle of -1 goes out as
			// 4294967295 rather than as a negative number.
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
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
