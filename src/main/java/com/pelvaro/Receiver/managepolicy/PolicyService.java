/*
 * Bound Android service whose onCreate builds one PolicyImpl binder around a shared
 * PolicyCallbackImpl state, and whose onBind returns that binder. onCreate also registers a
 * RestrictionsReceiver, given the same binder and state, for application-restrictions-changed
 * broadcasts, and onDestroy unregisters it.
 */
package com.pelvaro.Receiver.managepolicy;

import app.logging.Log2;
import app.logging.RestrictionsReceiver;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import app.policy.PolicyCallbackImpl;
import app.policy.PolicyImpl;

public class PolicyService extends Service {

	public final PolicyCallbackImpl policyState = new PolicyCallbackImpl();
	public PolicyImpl policyBinder;
	public RestrictionsReceiver restrictionsReceiver;

	@Override
	public void onCreate() {
		super.onCreate();
		policyBinder = new PolicyImpl(policyState, getApplicationContext());
		Log2.log("PolicyService", "onCreate");
		
		IntentFilter filter = new IntentFilter(Intent.ACTION_APPLICATION_RESTRICTIONS_CHANGED);
		restrictionsReceiver = new RestrictionsReceiver(policyBinder, policyState);
		registerReceiver(restrictionsReceiver, filter);
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log2.log("PolicyService", "onBind");
		return policyBinder;
	}
	@Override
	  public void onDestroy() {
		super.onDestroy(); 
		Log2.log("PolicyService", "onDestroy");
		// Undoes the onCreate registration and relies on the receiver field that onCreate set.
		unregisterReceiver(restrictionsReceiver);
	  }		
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.log("PolicyService", "onStartCommand");
		return super.onStartCommand(intent, flags, startId);
	}

}
