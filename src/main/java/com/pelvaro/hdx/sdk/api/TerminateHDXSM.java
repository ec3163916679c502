package com.pelvaro.hdx.sdk.api;

import android.app.Activity;

import sessionservice.SessionManager;

public class TerminateHDXSM extends Activity {

	@Override
		protected void onStart(){
			super.onStart();

			SessionManager sm = SessionManager.getInstance();
			sm.setApplication(getApplication());
			sm.init(getApplicationContext());

			// The status is read before release(), since release may clear the session master.
			setResult(sm.getSessionMaster().getTerminationStatus());
			// finish() only schedules closing, so release() still runs in this call.
			finish();
			sm.getSessionMaster().release();
	}
}
