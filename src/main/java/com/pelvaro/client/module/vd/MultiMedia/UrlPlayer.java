package com.pelvaro.client.module.vd.MultiMedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.pelvaro.hdx.client.gui.MediaPlayerActivity;

import java.util.List;

import app.logging2.Logger2;

class UrlPlayer extends Player
{
	private static final String LOG_CAT = "MMA: UrlPlayer";

	private Context mAndroidContext = null;
	/**
	 * Created in initializeView on the UI thread and replaced on each call; the getters and the
	 * posting methods read it without a null check, so they need a prior NORMAL-mode initialize.
	 */
	private VideoView mVideoView = null;
	private MediaController mMediaController = null;
	private MediaPlayer mMediaPlayer = null;
	private String mFilename = null;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private long mDuration = 0;
	/**
	 * Monitor that initialize waits on and the prepared and error listeners notify.
	 */
	private Object mLockInitialized = new Object();
	/** Set under mLockInitialized by the error listener, so initialize stops waiting for onPrepared. */
	private boolean mPrepareFailed = false;
	private boolean mIsInitialized = false;

	public UrlPlayer(long majorId, long minorId)
	{
		super(majorId, minorId);
	}

	public long getCharacteristics()
	{
		// Returns 1 only when the view can seek both backward and forward, else 0.
		return (((mVideoView.canSeekBackward() == true) && (mVideoView.canSeekForward() == true)) ? 1 : 0);
	}

	/**
	 * how much the content has played
	 */
	@Override
	public long getCurrentPosition()
	{
		// convert to 100-nanoseconds
		return mVideoView.getCurrentPosition() * 10000L;
	}

	/**
	 * duration of the content
	 */
	public long getDuration()
	{
		return mDuration;
	}

	@Override
	public int getVideoHeight()
	{
		return mVideoHeight;
	}

	@Override
	public int getVideoWidth()
	{
		return mVideoWidth;
	}

	@Override
	public View getView()
	{
		return mVideoView;
	}

	@Override
	public void initialize(Context context) throws DriverException
	{
		mAndroidContext = context;

		// Launch the initialization on the main UI thread. We will sync until
		// initialization complete.
		Activity activity = ((Activity) context);

		activity.runOnUiThread(() -> {
			if (mode == PlayerMode.FULL_SCREEN) {

				// In full screen mode the video is played in a separate activity.
				Intent mmPlayerIntent = new Intent(activity, MediaPlayerActivity.class);
				// The full-screen activity gets the context ids and file name as extras and does
				// its own playback.
				mmPlayerIntent.putExtra("majorContextId", majorId);
				mmPlayerIntent.putExtra("minorContextId", minorId);
				mmPlayerIntent.putExtra("filename", mFilename);
				activity.startActivity(mmPlayerIntent);

			} else if (mode == PlayerMode.NORMAL) {

				initializeView(activity);

				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(1, 1);
				lp.addRule(RelativeLayout.CENTER_HORIZONTAL, android.widget.RelativeLayout.TRUE);
				lp.addRule(RelativeLayout.CENTER_VERTICAL, android.widget.RelativeLayout.TRUE);
				activity.addContentView(mVideoView, lp);
			}
		});

		// Wait for 'initializeView' to complete. onPrepareListener will signal us
		// when initialization is finished.
		try
		{
			synchronized(mLockInitialized)
			{
				// Waits until onPrepared has set the player or onError has reported that the media
				// cannot be played, either of which may have happened before this point; in
				// FULL_SCREEN mode MediaPlayerActivity's initializeView sets both listeners.
				while (mMediaPlayer == null && !mPrepareFailed)
					mLockInitialized.wait();
			}
		}
		catch(InterruptedException e)
		{
			throw new DriverException("UrlPlayer.initialize: Exception thrown while waiting for initialization" + e.toString());
		}
		if (mMediaPlayer == null)
			throw new DriverException("UrlPlayer.initialize: the media could not be prepared");

		// Milliseconds scaled to 100-nanosecond units, e.g. 2500 ms becomes 25,000,000.
		mDuration = mMediaPlayer.getDuration() * 10000L;
		mVideoWidth = mMediaPlayer.getVideoWidth();
		mVideoHeight = mMediaPlayer.getVideoHeight();
		Logger2.info(LOG_CAT, "initialize: videoWidth=" + mVideoWidth + ", videoHeight=" + mVideoHeight);

		// play() does nothing until this is set.
		mIsInitialized = true;
	}

	@Override
	public void initializeView(Context context)
	{
		// Must run on the UI thread, as initialize arranges.
		mVideoView = new VideoView(context);

		if (mode == PlayerMode.FULL_SCREEN)
		{
			mMediaController = new MediaController(context);
			mVideoView.setMediaController(mMediaController);
		}

		mVideoView.setOnCompletionListener(mediaPlayer -> {

			state = PlayerState.STOPPED;
			actionEventSource.fireActionEvent("Player.EndOfStream", null);
		});

		// Returning false keeps the view's own error handling after initialize is released.
		mVideoView.setOnErrorListener((mediaPlayer, what, extra) -> {
			synchronized(mLockInitialized)
			{
				mPrepareFailed = true;
				mLockInitialized.notifyAll();
			}
			return false;
		});

		mVideoView.setOnPreparedListener(mediaPlayer -> {

			mMediaPlayer = mediaPlayer;

			// Notify waiting thread that initialization is complete.
			synchronized(mLockInitialized)
			{
				mLockInitialized.notifyAll();
			}
		});

		// Setting the URI starts preparation, so the listeners must be attached before this line.
		mVideoView.setVideoURI(Uri.parse(mFilename));
	}

	@Override
	public void pause()
	{
		// View calls are posted to the UI thread, so state changes before the pause takes effect.
		mVideoView.post(() -> {
			mVideoView.pause();
		});
		state = PlayerState.PAUSED;
	}

	@Override
	public void play()
	{
		if (mIsInitialized == true)
		{
			// Repeated play calls while PLAYING post nothing further.
			if (state != PlayerState.PLAYING)
			{
				mVideoView.post(() -> {
					mVideoView.setVisibility(View.VISIBLE);
					mVideoView.start();
				});

				state = PlayerState.PLAYING;
			}
		}
	}

	@Override
	public void release()
	{
		// One local monitor serves both waits, one after the other; each wait blocks until the
		// posted removal has run and set its flag.
		Object lock = new Object();
		boolean[] removed = {false, false};
		try
		{
			if (mMediaController != null)
			{
				if (mVideoView != null)
					mVideoView.setMediaController(null);

				mMediaController.post(() -> {
					((ViewGroup)mMediaController.getParent()).removeView(mMediaController);
					synchronized(lock)
					{
						removed[0] = true;
						lock.notifyAll();
					}
				});
				synchronized(lock)
				{
					while (!removed[0])
						lock.wait();
				}
				mMediaController = null;
			}

			if (mVideoView != null)
			{
				mVideoView.post(() -> {
					((ViewGroup)mVideoView.getParent()).removeView(mVideoView);
					synchronized(lock)
					{
						removed[1] = true;
						lock.notifyAll();
					}
				});
				synchronized(lock)
				{
					while (!removed[1])
						lock.wait();
				}
				mVideoView = null;
			}
		}
		catch(InterruptedException e)
		{
			Logger2.warn(LOG_CAT, "release: error=" + e.toString());
		}

		// The player from onPrepared is released after the views leave their parents.
		if (mMediaPlayer != null)
		{
			mMediaPlayer.release();
			mMediaPlayer = null;
		}

		mAndroidContext = null;

		super.release();
	}

	/**
	 * The flags parameter is ignored by this player.
	 * 
	 * @param position the position to seek in 100-nanosecond intervals.
	 */
	@Override
	public void seekTo(long flags, long position)
	{
		// convert to milliseconds
		mVideoView.seekTo((int)(position / 10000));
	}

	@Override
	public void setClippingRegion(List<ProtocolTypes.RECT> rects)
	{
	}

	public void setDataSource(String filename)
	{
		mFilename = filename;
	}

	@Override
	protected void setPlayerVolume()
	{
		super.setPlayerVolume();
		// Needs a prepared player; mMediaPlayer is null before onPrepared and after release.
		mMediaPlayer.setVolume(volume, renderVolume);
	}

	@Override
	public void setVideoWindowPos(long pX, long pY, long pright, long pbottom)
	{
		if (mode == PlayerMode.NORMAL)
		{
			((Activity) mAndroidContext).runOnUiThread(new Runnable() {
				public void run()
				{
					// The edges become margins plus size, e.g. (10,20,330,260) gives width 320 and
					// height 240.
					FrameLayout.LayoutParams mmVideoLayoutParam = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					mmVideoLayoutParam.leftMargin = (int)pX;
					mmVideoLayoutParam.topMargin = (int)pY;
					mmVideoLayoutParam.height = (int)(pbottom - pY);
					mmVideoLayoutParam.width = (int)(pright - pX);

					if (mVideoView != null)
					{
						mVideoView.setLayoutParams(mmVideoLayoutParam);
					}
				}
			});
		}
	}

	@Override
	public void stop()
	{
		state = PlayerState.STOPPED;
		mVideoView.post(() -> {
			mVideoView.stopPlayback();
			mVideoView.setVisibility(View.INVISIBLE);
		});
	}

	@Override
	public boolean isAudio() {
		return true;
	}

	@Override
	public boolean isVideo() {
		return true;
	}
}
