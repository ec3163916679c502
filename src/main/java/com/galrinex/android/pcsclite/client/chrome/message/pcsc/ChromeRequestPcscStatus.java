/*
 * Asks for SCardStatus on a card handle and decodes the reply: call sends the unsigned handle as
 * the only parameter through callWithPcscParameters, and Response reads reader name, state,
 * protocol and ATR bytes out of the base class's jsonPayload. A missing or mistyped payload entry
 * raises JSONException in Response, which call logs before returning null, as it also returns null
 * for a null reply.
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

public class ChromeRequestPcscStatus extends ChromeRequestPcsc {
    private static final long msTimeoutForResponse = 10000;

    public ChromeRequestPcscStatus( Context context, final ChromeBroadcastReceiver brLocal ) {
        super( "SCardStatus", context, brLocal, msTimeoutForResponse );
    }

    public class Response extends ChromeResponseToFunctionResult {
        protected String mszReaderName;
        protected int dwState;
        protected int dwProtocol;
        protected byte[] pbAtr;
        
        public Response( JSONObject jsonValue ) throws JSONException {
            super( jsonValue, ChromeRequestPcscStatus.this.pcscFunction );
            // Payload entries 1 to 4 are read by position, so the reply must keep name, state,
            // protocol and ATR in that order; entry 0 is not read here.
            mszReaderName = jsonPayload.getString(1);
            dwState = jsonPayload.getInt(2);
            dwProtocol = jsonPayload.getInt(3);
            pbAtr = jsonIntArrayToBytes(jsonPayload.getJSONArray(4));
        }

        public String readerName() { return mszReaderName; }
        public int dwState() { return dwState; }
        public int dwActiveProtocol() { return dwProtocol; }
        public byte[] ATR() { return pbAtr; }
    }

    public Response call( int hCard ) {
        try {
			JSONArray jsonaParameters = new JSONArray();
			jsonaParameters.put( Long.valueOf( hCard & 0xffffffffL ) );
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
