package com.galrinex.android.pcsc;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Base Service which loads the galriNex platform and PC/SC JNI libraries.
 */
public class IPCService extends Service {

	private final static String TAG = "IPCService";



	static {

		// Platform library loads before the JNI library that needs it; a failure throws from class
		// initialization.
		System.loadLibrary("galrinex_platform");
		System.loadLibrary("winscard-jni");
	}



	/**
	 * Initializes the native PC/SC layer with the given context
	 */
	public native void initialize(Context className_context);

	/**
	 * Report the PCSC library version contained in the jni library
	 *
	 * @return version string
	 */
	public static native String pcscVersion();



	/**
	 * This base class is not meant to be bound to; always returns null.
	 *
	 * @param intent The Intent that was used to bind to this service
	 *
	 * @return null
	 */
	@Override
	public IBinder onBind(Intent intent) {

		Log.e(TAG, "onBind Nothing should be binding to this base class Service !!!");
		return null;
	}
}
