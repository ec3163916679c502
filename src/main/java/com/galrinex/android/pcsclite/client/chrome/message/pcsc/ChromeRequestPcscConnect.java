/*
 * Asks for SCardConnect on a named reader under a given context, share mode and protocol mask,
 * then reads the new card handle and the chosen protocol out of the reply. Arguments go out as a
 * JSON array in the order context, reader name, share mode, protocols. The Response takes its two
 * results from payload positions 1 and 2. Any failure to get or parse a reply yields null.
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

public class ChromeRequestPcscConnect
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected int hCard;
		protected int activeProtocol;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscConnect.this.pcscFunction);
			// Positions 1 and 2 of the inherited payload hold the handle and the protocol; a
			// missing or non-numeric entry throws, and call turns that into null.
			hCard = jsonPayload.getInt(1);
			activeProtocol = jsonPayload.getInt(2);
		}

		public int handle() {
			return hCard;
		}

		public int protocol() {
			return activeProtocol;
		}

	}

	private static final long msTimeoutForResponse = 240000L;
	public ChromeRequestPcscConnect(Context androidContext,
	                                      ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardConnect", androidContext, chromeBroadcastReceiver,
		      msTimeoutForResponse);
	}

	public Response call(int hContext, String readerName, 
	                     int shareMode, int preferredProtocols) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hContext & 0xffffffffL));
			argsArray.put(readerName);
			argsArray.put(Long.valueOf(shareMode & 0xffffffffL));
			argsArray.put(Long.valueOf(preferredProtocols & 0xffffffffL));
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
