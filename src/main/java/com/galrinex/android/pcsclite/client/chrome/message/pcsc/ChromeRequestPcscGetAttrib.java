/*
 * Reads one reader or card attribute with SCardGetAttrib. call sends the card handle and the
 * attribute id, and the Response turns payload position 1 of the reply into a byte array through
 * jsonIntArrayToBytes. When no reply arrives or the payload lacks that array, call returns null.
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

public class ChromeRequestPcscGetAttrib
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected byte[] receiveBuffer;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscGetAttrib.this.pcscFunction);
			// Throws JSONException if position 1 is missing or is not an array; call catches it
			// and returns null.
			receiveBuffer = jsonIntArrayToBytes(jsonPayload.getJSONArray(1));
		}

		public byte[] received() {
			return receiveBuffer;
		}

	}

	private static final long msTimeoutForResponse = 10000L;

	public ChromeRequestPcscGetAttrib(Context androidContext,
	                                  ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardGetAttrib", androidContext, chromeBroadcastReceiver, msTimeoutForResponse);
	}

	public Response call(int hCard, int attribId) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
			// Attribute ids with the top bit set, such as int 0x80000000, go out as the positive
			// Long 2147483648.
			argsArray.put(Long.valueOf(attribId & 0xffffffffL));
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
