/*
 * Full-screen host for a multimedia player. onCreate looks up the player by the major and minor
 * context ids in the launching intent's extras, registers as its action listener, lets it build
 * its view and adds that view to the container, filling it and centred. End-of-stream or error
 * events finish the activity, and onPause detaches from the player and drops it.
 */
package com.pelvaro.hdx.client.gui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvaro.client.module.vd.MultiMedia.ActionEvent;
import com.pelvaro.client.module.vd.MultiMedia.MultiMediaVirtualDriver;
import com.pelvaro.client.module.vd.MultiMedia.Player;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

/** Media Player Activity class. Widget is created here.
 */
public class MediaPlayerActivity extends Activity implements ActionEvent.OnActionListener {
	private View mMediaPlayView = null;
	private Player mMediaPlayer = null;
	
	private void closeActivity() {
		finish();		
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getActionCommand() == "Player.EndOfStream"
				||e.getActionCommand() == "Player.Error") {
			// finish is routed through runOnUiThread so it runs on the UI thread whichever thread
			// delivers the event.
			runOnUiThread(() -> closeActivity());
		}
    } 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.media_player_activity);
		
		RelativeLayout mContainer = (RelativeLayout)findViewById(R.id.mediaPlayerContainer);
		
		// The launching intent must carry both id extras; a missing long reads as 0.
		Bundle ex = getIntent().getExtras();
		long majorContextId = ex.getLong("majorContextId");
		long minorContextId = ex.getLong("minorContextId");
		
		mMediaPlayer = MultiMediaVirtualDriver.getMajorContext(majorContextId).getMinorContext(minorContextId).getPlayer();
		mMediaPlayer.addActionListener(this);
		mMediaPlayer.initializeView(this);
		mMediaPlayView = mMediaPlayer.getView();
		RelativeLayout.LayoutParams ll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		ll.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
		ll.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
		mContainer.addView(mMediaPlayView,ll);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mMediaPlayView = null;
		if(mMediaPlayer != null){			
			// The listener is removed before the reference is dropped, so the paused activity gets
			// no further player events, and the player is put back in NORMAL mode.
			mMediaPlayer.removeActionListeners(this);
			mMediaPlayer.setMode(Player.PlayerMode.NORMAL);
			mMediaPlayer = null;
		}
	}

}
