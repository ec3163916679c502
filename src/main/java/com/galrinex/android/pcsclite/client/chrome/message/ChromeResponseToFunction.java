/*
 * Parses a function-call response and keeps its request id, so a waiting caller can match the
 * response to its own request with hasID.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

// Received in response to a previous function call 'Request'
public class ChromeResponseToFunction extends ChromeResponse {

	public static final String TYPE_RESPONSE = "pcsc_lite_function_call::response";

	protected int requestID;

	public ChromeResponseToFunction(JSONObject response) throws JSONException {
		super(response);
		requestID = jsonData.getInt(ELEMENT_REQUEST_ID);
	}

	/**
	 * Recognised only when the type is the response type and data contains request_id, which the
	 * constructor then reads as an int.
	 */
	public static boolean foundIn(JSONObject response) throws JSONException{
		if ( ChromeResponse.foundIn(response) )
			if ( response.getString(ELEMENT_TYPE).equals(TYPE_RESPONSE) )
				return response.getJSONObject(ELEMENT_DATA).has(ELEMENT_REQUEST_ID);
			else
				return false;
		else
			return false;
	}

	public boolean hasID(int requestID){
		return this.requestID == requestID;
	}

}
