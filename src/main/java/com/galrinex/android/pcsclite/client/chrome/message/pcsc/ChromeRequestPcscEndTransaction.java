/*
 * Sends SCardEndTransaction for a card handle and a disposition, the counterpart of the
 * begin-transaction request, and returns a Response bound to this request's function name. A
 * missing reply or a JSON error comes back as null, so callers must check for null first.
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

public class ChromeRequestPcscEndTransaction
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		public Response(JSONObject jsonMessage)
		throws JSONException {
			// Reads pcscFunction from the enclosing request, so a Response can only be made
			// through an instance of this class.
			super(jsonMessage, ChromeRequestPcscEndTransaction.this.pcscFunction);
		}
	}

	private static final long msTimeoutForResponse = 10000L;

	public ChromeRequestPcscEndTransaction(Context androidContext,
	                                       ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardEndTransaction", androidContext, chromeBroadcastReceiver, msTimeoutForResponse);
	}

	public Response call(int hCard, int disposition) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
			// The disposition is masked like the handle, so every numeric argument reaches the
			// JSON as a non-negative Long.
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
