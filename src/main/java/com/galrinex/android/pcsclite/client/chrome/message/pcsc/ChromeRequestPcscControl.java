/*
 * Sends SCardControl with a card handle, a control code and outgoing bytes, and hands back the
 * bytes the reply carries. The outgoing buffer becomes a JSON array through the inherited
 * bytesToJSONArray, and payload position 1 of the reply is turned back into bytes with
 * jsonIntArrayToBytes. A null reply or a JSONException makes call return null.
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

public class ChromeRequestPcscControl
	extends ChromeRequestPcsc {

	public class Response
	extends ChromeResponseToFunctionResult {

		protected byte[] receiveBuffer;

		public Response(JSONObject jsonMessage)
		throws JSONException {
			super(jsonMessage, ChromeRequestPcscControl.this.pcscFunction);
			// Throws if position 1 is absent or is not an array.
			receiveBuffer = jsonIntArrayToBytes(jsonPayload.getJSONArray(1));
		}

		public byte[] received() {
			return receiveBuffer;
		}

	}

	private static final long msTimeoutForResponse = 30000L;

	public ChromeRequestPcscControl(Context androidContext,
	                                ChromeBroadcastReceiver chromeBroadcastReceiver) {
		super("SCardControl", androidContext, chromeBroadcastReceiver, msTimeoutForResponse);
	}

	public Response call(int hCard, int controlCode, byte[] sendBuffer) {
		try {
			final JSONArray argsArray = new JSONArray();
			argsArray.put(Long.valueOf(hCard & 0xffffffffL));
			// Codes with the top bit set stay positive here, so int 0x80000000 goes out as
			// 2147483648.
			argsArray.put(Long.valueOf(controlCode & 0xffffffffL));
			argsArray.put(bytesToJSONArray(sendBuffer));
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
