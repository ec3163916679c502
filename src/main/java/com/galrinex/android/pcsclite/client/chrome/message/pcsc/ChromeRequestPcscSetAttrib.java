/*
 * Sends one SCardSetAttrib request: call builds a three-element parameter array of card handle,
 * attribute id and attribute bytes, passes it to the base class's callWithPcscParameters, and
 * wraps a non-null reply in Response tied to this request's pcscFunction. Null comes back when
 * there is no reply or when a JSONException has been logged.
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

public class ChromeRequestPcscSetAttrib extends ChromeRequestPcsc {
    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscSetAttrib( Context context, final ChromeBroadcastReceiver brLocal ) {
        super( "SCardSetAttrib", context, brLocal, msTimeoutForResponse );
    }

    public class Response extends ChromeResponseToFunctionResult {
        public Response( JSONObject jsonValue ) throws JSONException {
            super( jsonValue, ChromeRequestPcscSetAttrib.this.pcscFunction );
        }
    }

    public Response call( int hCard, int dwAttrId, byte[] pbAttr  ) {
        try {
			JSONArray jsonaParameters = new JSONArray();
			// Both ints are widened with a mask, so an id with the top bit set, such as
			// 0x80000000, goes out as positive 2147483648 instead of a negative number.
			jsonaParameters.put( Long.valueOf( hCard & 0xffffffffL ) );
            jsonaParameters.put( Long.valueOf( dwAttrId & 0xffffffffL ) );
            jsonaParameters.put( bytesToJSONArray( pbAttr ) );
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
