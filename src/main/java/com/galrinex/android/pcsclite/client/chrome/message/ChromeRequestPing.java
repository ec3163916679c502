/*
 * Sends an empty ping request and waits on the shared receiver for a pong, returning it, or null
 * on failure. There is no ID matching, so the first pong found in the receiver's list is consumed,
 * whichever request it answers.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPing extends ChromeRequest {

	public static final String TYPE_PING = "ping";

	protected ChromeBroadcastReceiver receiver;
	protected long msTimeout = 30000;							// (Milli-secs)

	protected static final String ObjName = "ChromeRequestPing::";

	public ChromeRequestPing(Context context, ChromeBroadcastReceiver receiver){
		super(ChromeRequestPing.TYPE_PING, context);
		this.receiver = receiver;
	}

	/**
	 * True only when the type element is present and equals "ping"; a missing element gives false
	 * instead of an exception.
	 */
	public static boolean foundIn(JSONObject response) throws JSONException{
		if (response.has(ELEMENT_TYPE))
			return response.getString(ELEMENT_TYPE).equals(TYPE_PING);
		else
			return false;
	}

	public ChromeResponsePong call(){
		try{

			if(messageLoggingEnabled())
				Log.d(TAG, "Sending Ping Request...");

			sendWithData(new JSONObject());

			long endTimeNanoSecs = msTime() + msTimeout;
			synchronized(receiver){
				while(receiver.isStillEnabled()){
					// Messages that are not pongs stay in the list for other waiters.
					for(Iterator<Intent> i=receiver.receivedMessages.iterator(); i.hasNext(); ){
						Intent intent = i.next();
						String payload = intent.getExtras().getCharSequence(EXTRA_ARC_REQUEST).toString();
						JSONObject jsonObj = new JSONObject(payload);
						if (ChromeResponsePong.foundIn(jsonObj)){
							if(messageLoggingEnabled())
								Log.d(TAG, "Received Pong Response");
							ChromeResponsePong pong = new ChromeResponsePong(jsonObj);
							i.remove();
							return pong;
						}
					}

					try{
						// The deadline is fixed before the loop, so wakeups without a pong do not
						// extend the total wait.
						long timeRemaining = endTimeNanoSecs - msTime();
						if(timeRemaining > 0)
							receiver.wait(timeRemaining);
						else{
							Log.w(TAG, ObjName + "call " +
									String.format("[%d] Timed-out waiting for response to \"ping\" request.", msTime()));
							// Null means timeout, JSON failure, interruption or a disabled receiver.
							return null;
						}
					}
					catch(InterruptedException e)
					{
						Thread.currentThread().interrupt();
						return null;
					}
				}
			}
		}catch(JSONException e){
			// A message that fails to parse ends the call with null.
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Takes effect only for calls started afterwards, because call reads the value once to fix its
	 * deadline.
	 */
	public void setTimeout(long traceTimeMs){
		msTimeout = traceTimeMs;
	}

}
