/*
 * Function-call response whose data holds a payload array; the first array element is read as the
 * PC/SC return code.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Received in response to a previous function call 'Request'
public class ChromeResponseToFunctionResult extends ChromeResponseToFunction {

	protected String pcscFunction;
	protected int rc;
	protected JSONArray jsonPayload;

	public ChromeResponseToFunctionResult(JSONObject response, String funcName) throws JSONException{
		super(response);

		// This generic label appears in toString unless a function name is given, and only a named
		// call logs the return code.
		pcscFunction = "PC/SC function call";

		jsonPayload = jsonData.getJSONArray(ELEMENT_PAYLOAD);
		// An empty payload makes getInt(0) throw JSONException. A payload starting with 0 gives rc
		// 0, printed as 0x00000000.
		rc = jsonPayload.getInt(0);
		if (funcName != null){
			pcscFunction = funcName;
			if(messageLoggingEnabled())
				Log.d(TAG, String.format("%s returned 0x%08x", pcscFunction, rc));
		}
	}

	public static boolean foundIn(JSONObject response) throws JSONException{
		if ( ChromeResponseToFunction.foundIn(response)  )
			return response.getJSONObject(ELEMENT_DATA).has(ELEMENT_PAYLOAD);
		else
			return false;
	}

	public int returnCode(){
		return rc;
	}

	@Override
	public String toString(){
		return String.format("%s returned 0x%08x", pcscFunction, rc);
	}

}
