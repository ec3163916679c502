/*
 * Function-call response that carries an error element; the constructor reads its text and error()
 * returns it. Recognition uses the parent's check and also requires data to contain error.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

// Received in response to a previous function call 'Request'
public class ChromeResponseToFunctionError extends ChromeResponseToFunction{

	protected String errorMsg;

	public ChromeResponseToFunctionError(JSONObject response) throws JSONException{
		super(response);
		errorMsg = jsonData.getString(ELEMENT_ERROR);
	}

	public static boolean foundIn(JSONObject response) throws JSONException{
		if ( ChromeResponseToFunction.foundIn(response)  )
			return response.getJSONObject(ELEMENT_DATA).has(ELEMENT_ERROR);
		else
			return false;
	}

	public String error(){
		return errorMsg;
	}

}
