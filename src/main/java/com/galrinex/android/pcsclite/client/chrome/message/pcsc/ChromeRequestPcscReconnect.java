/*
 * Re-establishes an existing card connection with SCardReconnect, sending the card handle, share
 * mode, preferred protocol mask and initialization value in that order. It returns the protocol
 * that the reply reports at payload position 1. Unlike the connect request, no new handle comes
 * back, so the caller keeps the one it passed in. A missing reply or a JSON error yields null.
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

public class ChromeRequestPcscReconnect
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected int activeProtocol;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscReconnect.this.pcscFunction);
			activeProtocol = jsonPayload.getInt(1);
		}

		public int protocol() {
			return activeProtocol;
		}

	}

	/**
	 * 240000 is the same value the connect request passes to the superclass.
	 */
	private static final long msTimeoutForResponse = 240000L;

	public ChromeRequestPcscReconnect(Context androidContext,
	                                  ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardReconnect", androidContext, chromeBroadcastReceiver, 
		      msTimeoutForResponse);
	}

	public Response call(int hCard, int shareMode, int preferredProtocols, int initialization) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
			argsArray.put(Long.valueOf(shareMode & 0xffffffffL));
			argsArray.put(Long.valueOf(preferredProtocols & 0xffffffffL));
			// Every argument is masked to an unsigned 32-bit Long, so all four values are
			// non-negative in the JSON.
			argsArray.put(Long.valueOf(initialization & 0xffffffffL));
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
