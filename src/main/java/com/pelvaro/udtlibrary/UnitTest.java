package com.pelvaro.udtlibrary;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

/**
 * Runs the native test harness inside an activity.
 */
public class UnitTest extends Activity {

	/** The text view used for debug information */
	private TextView statusText;

	private static native void init_IDs();

    // "argc" style command line handler.
	private native int run_test(String[] argv);

	static {
		Log.d("UnitTest", "Abot to load test-lib native library");
		System.loadLibrary("test-lib");
		Log.d("UnitTest", "Loaded test-lib native library");
		// Must run after loadLibrary so the native method resolves.
		init_IDs();
	}

	/**
	 * Called when the activity is first created.
	 */
	@TargetApi(21)
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.secondaryLayoutId);

        // Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		statusText = (TextView) findViewById(ViewIds.statusTextViewId);
		statusText.setText("");

		// Give the udt_test function its own thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				String[] args = {"-d0"};
				run_test(args);
			}
		}).start();
	}
}
