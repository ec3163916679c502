/*
 * Wraps a received message by keeping its data object. foundIn only checks that both type and data
 * exist; subclasses add their own type checks.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponse extends ChromeMessage {

	protected JSONObject jsonData;

	public ChromeResponse(JSONObject response) throws JSONException{
		// A null response leaves jsonData null.
		if (response != null)
			jsonData = response.getJSONObject(ELEMENT_DATA);
	}

	public static boolean foundIn(JSONObject response) throws JSONException{
		return (response.has(ELEMENT_TYPE) && response.has(ELEMENT_DATA));
	}

}
