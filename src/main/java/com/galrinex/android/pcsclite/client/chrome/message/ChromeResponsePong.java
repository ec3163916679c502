/*
 * Holds a pong's channel id, parsed from a received message or given directly as a number. The
 * pong can send itself back as a pong request carrying that channel id.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeResponsePong extends ChromeResponse {

	public static final String TYPE_PONG = "pong";
	public static final String CHANNEL_ID = "channel_id";

	protected long channelID;

	public ChromeResponsePong(JSONObject response) throws JSONException{
		super(response);
		channelID = jsonData.getLong(CHANNEL_ID);
	}

	/**
	 * Requires the type "pong" and a channel_id inside data; a pong without a channel_id is not
	 * recognised.
	 */
	public static boolean foundIn(JSONObject response) throws JSONException{
		if ( ChromeResponse.foundIn(response) )
			if ( response.getString(ELEMENT_TYPE).equals(TYPE_PONG) )
				return response.getJSONObject(ELEMENT_DATA).has(CHANNEL_ID);
			else
				return false;
		else
			return false;
	}

	public long channel(){
		return channelID;
	}

	public boolean hasChannelID(long channelNumber){
		return channelID == channelNumber;
	}

	/**
	 * Replies with a new request of type pong whose data holds only the channel id.
	 */
	public void send(Context context) throws JSONException{
		ChromeRequest request = new ChromeRequest(TYPE_PONG, context);
		JSONObject data = new JSONObject();
		data.put(CHANNEL_ID, channelID);
		request.sendWithData(data);
	}

	// Direct constructor from a channel number
	public ChromeResponsePong(long channelID) throws JSONException{
		// Passing null skips reading data, so this instance has no jsonData.
		super(null);
		this.channelID = channelID;
	}

	@Override
	public String toString(){
		return String.format("[%s][%s=%d]",  TYPE_PONG, CHANNEL_ID, channelID);
	}

}
