package com.pelvaro.sdk.appcore.implementation;

import android.os.Handler;

import com.pelvaro.sdk.appcore.api.MamSdkCallback;
import com.pelvaro.sdk.appcore.api.MamSdkResults;

/**
 * Delivers a result to onSuccess or onFailure. The choice depends only on whether mamSdkException
 * is null.
 */
public class MamCallbackDispatcher {

	
	public MamCallbackDispatcher() {
		
	}
	
	/*	
	 * Helper function/lambda to notify when the MamSdkCallbacks need to be invoked
	 * Prevents the rather tedious "if result, then do something"...
	 */
	private static void notifyResult(final MamSdkResults result,
			final MamSdkCallback callback) {
		// The callback must not be null, because it is called without a check.
		if (result.mamSdkException == null) {
			callback.onSuccess(result);
		} else {
			callback.onFailure(result);
		}
	}

	/**
	 * Dispatch the results to the callback
	 * @param handler optional, can be null, if supplied then the callback is posted to that thread queue, otherwise the callback is called inline
	 * @param callback notified with the result
	 * @param result success or failure is decided by its exception
	 */
	public static void dispatch(final Handler handler,
			final MamSdkCallback callback,
			final MamSdkResults result) {
		if (handler != null) {
			// The result is read when the posted task runs, not at dispatch time, so later changes
			// to it are visible.
			handler.post(new Runnable() {
				@Override
				public void run() {
					notifyResult(result, callback);
				}
			});
		} else if (result.mamSdkException == null) {
			callback.onSuccess(result);
		} else {
			callback.onFailure(result);						
		}
	}

}
