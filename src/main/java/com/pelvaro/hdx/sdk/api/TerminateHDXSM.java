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

			// Every session process is asked to close; the result code is the terminate status.
			setResult(sm.getSessionMaster().terminateAllSessions());
			// finish() only schedules closing, so the stop check still runs in this call.
			finish();
			sm.getSessionMaster().stopIfNoProcess();
	}
}
