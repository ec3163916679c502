/*
 * Sends one PC/SC function call as JSON with a fresh request ID, the function name and its
 * arguments. It then blocks on the shared receiver until a response echoing that ID arrives, the
 * deadline passes, the thread is interrupted or the receiver stops. The outcome code is left in a
 * field, so errorCode must be read after the call on the same instance.
 */
package com.galrinex.android.pcsclite.client.chrome.message;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galrinex.android.pcsclite.client.chrome.ChromeBroadcastReceiver;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChromeRequestPcsc extends ChromeRequest {

	public static final String TYPE_REQUEST = "pcsc_lite_function_call::request"; // Used here as "Request" to "Function Call"

	// PC/SC return codes
	private static final int SCARD_S_SUCCESS = 0;
	private static final int SCARD_F_UNKNOWN_ERROR = 0x80100014;
	private static final int SCARD_E_SERVICE_STOPPED = 0x8010001E;

	private long msTimeout;										// (Milli-secs)
	protected String pcscFunction;
	protected int ID;
	protected int error;
	protected ChromeBroadcastReceiver receiver;

	/**
	 * Shared by every instance, so concurrent calls get distinct IDs; because of the
	 * post-increment, the first call gets 0.
	 */
	protected static int lastID = 0;
	private static final String ObjName = "ChromeRequestPcsc::";

	public ChromeRequestPcsc(String pcscFunction, Context context,
			ChromeBroadcastReceiver receiver, long timeoutNanoSecs){
		super(TYPE_REQUEST, context);

		this.pcscFunction = pcscFunction;
		this.receiver = receiver;
		// Caps the budget at 30000000000 and keeps smaller values as given; the stored value is
		// added directly to msTime() to form the deadline.
		this.msTimeout = timeoutNanoSecs > 30000000000L ? 30000000000L : timeoutNanoSecs;
	}

	public JSONObject callWithPcscParameters(JSONArray params) throws JSONException{
		// IDs come from a shared static counter guarded by the class lock; the matching response
		// must echo this ID in data.request_id.
		synchronized(ChromeRequestPcsc.class){
			ID = lastID++;
		}
		error = SCARD_S_SUCCESS;;

		JSONObject payload = new JSONObject();
		payload.put(ELEMENT_FN_NAME, pcscFunction);
		payload.put(ELEMENT_ARGS, params);

		JSONObject requestData = new JSONObject();
		requestData.put(ELEMENT_REQUEST_ID, ID);
		requestData.put(ELEMENT_PAYLOAD, payload);

		sendWithData(requestData);

		// The deadline is fixed once, so a wakeup that brings no matching response only shortens
		// the remaining wait.
		long endTimeNanoSecs = msTime() + msTimeout;
		// Holding the receiver's monitor keeps the message list stable while it is scanned and
		// removed from; wait releases the monitor.
		synchronized(receiver){
			while(receiver.isStillEnabled()){
				for(Iterator<Intent> i=receiver.receivedMessages.iterator(); i.hasNext(); ){
					Intent intent = i.next();
					String payload1 = intent.getExtras().getCharSequence(EXTRA_ARC_REQUEST).toString();
					JSONObject result = new JSONObject(payload1);
					if (ChromeResponseToFunction.foundIn(result)){
						ChromeResponseToFunction response = new ChromeResponseToFunction(result);
						// Messages carrying other IDs stay in the list for the calls that own
						// them.
						if(response.hasID(ID)){
							// A response was received from the Chrome Application
							i.remove();

							if(ChromeResponseToFunctionResult.foundIn(result)){

								if (messageLoggingEnabled())
									Log.d(TAG, String.format("Received ARC response: \n%s", result.toString(4)));

								ChromeResponseToFunctionResult functionResult =
										new ChromeResponseToFunctionResult(result, null);
								// The JSON is returned even when this code reports a PC/SC
								// failure, so callers must check errorCode.
								error = functionResult.returnCode();
								return result;
							}

							// A matching response with no result is still consumed and ends the
							// call with the unknown-error code.
							logAnyResultError(result);
							error = SCARD_F_UNKNOWN_ERROR;
							Log.w(TAG, ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
							return null;
						}
					}
				}

				try{
					long timeRemaining = endTimeNanoSecs - msTime();
					if(timeRemaining > 0)
						receiver.wait(timeRemaining);
					else{
						Log.w(TAG, ObjName + "callWithPcscParameters " +
								String.format("Timed-out waiting for response to %s", pcscFunction));
						error = SCARD_F_UNKNOWN_ERROR;
						Log.w(TAG, ObjName + "callWithPcscParameters returning SCARD_F_UNKNOWN_ERROR");
						break;
					}
				}
				catch(InterruptedException e)
				{
					// Restores the interrupt flag that wait cleared.
					Thread.currentThread().interrupt();
					error = SCARD_F_UNKNOWN_ERROR;
					break;
				}
			}

			// If the receiver is disabled at this point, a timeout or interrupt code is replaced
			// by the service-stopped code.
			if(!receiver.isStillEnabled()){
				error = SCARD_E_SERVICE_STOPPED;

			}
		}

		return null;
	}

	public int errorCode(){
		return error;
	}

	protected void logAnyResultError(JSONObject result) throws JSONException{
		Log.w(TAG, ObjName + String.format(
				" An Chrome PC/SC communications error was returned while attempting to send a call to %s", pcscFunction));
		if (ChromeResponseToFunctionError.foundIn(result)){
			ChromeResponseToFunctionError error = new ChromeResponseToFunctionError(result);
			Log.w(TAG, ObjName + String.format(
					" Description: %s", error.error()));
		}
		else{
			Log.w(TAG, ObjName + String.format(" Returned JSON:\n%s", result.toString(3)));
		}
	}

	@Override
	public String toString(){
		return super.toString() + String.format("[ID=%d][%s][Timeout=%d",  ID, pcscFunction, msTimeout);
	}

}
