/*
 * Wraps one remote SCardReleaseContext call: call packs the context handle into a one-element JSON
 * parameter array, hands it to the base class's callWithPcscParameters, and wraps a non-null reply
 * in Response, which passes this request's pcscFunction to its base. A null reply or a
 * JSONException yields null, the latter after logging.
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

public class ChromeRequestPcscReleaseContext extends ChromeRequestPcsc {
    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscReleaseContext( Context context, final ChromeBroadcastReceiver brLocal ) {
        super( "SCardReleaseContext", context, brLocal, msTimeoutForResponse );
    }

    public class Response extends ChromeResponseToFunctionResult {
        public Response( JSONObject jsonValue ) throws JSONException {
            super( jsonValue, ChromeRequestPcscReleaseContext.this.pcscFunction );
        }
    }

    public Response call( int hContext  ) {
        try {
			JSONArray jsonaParameters = new JSONArray();
			// Masking turns the signed int into its unsigned 32-bit value as a long, so a handle
			// of -1 is sent as 4294967295.
			jsonaParameters.put( Long.valueOf( hContext & 0xffffffffL ) );
			JSONObject jsono = callWithPcscParameters( jsonaParameters );
			if ( jsono != null ) {
			    return new Response( jsono );
			}
		} catch (JSONException e) {
			Log.e("galriNex", e.getMessage());
		}
		return null;
    }
}
