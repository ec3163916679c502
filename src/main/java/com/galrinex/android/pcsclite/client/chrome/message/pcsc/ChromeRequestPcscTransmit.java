/*
 * Sends an SCardTransmit request through the parent request class and wraps the JSON reply in a
 * Response. call builds a four-slot parameter array (unsigned card handle, protocol object, send
 * bytes, JSON null) and hands it to callWithPcscParameters. A non-null reply becomes a Response,
 * which reads the received bytes from the third payload element.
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

import java.util.Locale;

public class ChromeRequestPcscTransmit extends ChromeRequestPcsc {
    /**
     * Reply wait limit in milliseconds, handed to the parent constructor; 30000 is 30 seconds.
     */
    private static final long msTimeoutForResponse = 30000;

    public ChromeRequestPcscTransmit( Context context, final ChromeBroadcastReceiver brLocal ) {
        super( "SCardTransmit", context, brLocal, msTimeoutForResponse );
    }

    public class Response extends ChromeResponseToFunctionResult {
        protected byte[] receiveBuffer;

        public Response( JSONObject jsonValue ) throws JSONException {
            super( jsonValue, ChromeRequestPcscTransmit.this.pcscFunction );
            // A missing or non-array element here throws JSONException, which call catches and
            // logs.
            JSONArray jsonaReceived = jsonPayload.getJSONArray(2);
            receiveBuffer = jsonIntArrayToBytes( jsonaReceived );
        }

        public byte[] received() { return receiveBuffer; }
    }

    public Response call( int hCard, int protocol, byte[] sendBuffer ) {
        try {
			JSONArray jsonaParameters = new JSONArray();
			// Masking sends the handle as unsigned 32-bit, so an hCard of -1 goes out as
			// 4294967295.
			jsonaParameters.put( Long.valueOf( hCard & 0xffffffffL ) );
            String strFormat = String.format(Locale.ROOT, "{\"protocol\":%d}", protocol);
            JSONObject jsonoProtocol = new JSONObject(strFormat);
            jsonaParameters.put(jsonoProtocol);
            jsonaParameters.put( bytesToJSONArray( sendBuffer ) );
            jsonaParameters.put( JSONObject.NULL);
			JSONObject jsono = callWithPcscParameters( jsonaParameters );
			if ( jsono != null ) {
			    return new Response( jsono );
			}
		} catch (JSONException e) {
			Log.e("galriNex", e.getMessage());
		}
		// Callers get null both when no reply object arrives and when JSON building or parsing
		// fails.
		return null;
    }
}
