/*
 * Bound service whose binder gives each overlay a handle and a dedicated VideoMixingHandlerThread,
 * turning every per-overlay call into a numbered message posted to that thread. Calls for the same
 * handle are therefore handled in order on that thread, while binder threads only build messages.
 * Handles come from a counter starting at 0, and threads are kept in a static concurrent map. The
 * activity is supplied statically through setActivity and is handed to each new thread. Binding
 * yields the binder only when the feature flag is on.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Rect;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

import app.logging2.Logger2;

import app.featureflag.FeatureFlagManager;

public class VideoMixingOverlayService extends Service{
	private static final String TAG = "VideoMixingOverlayServ";
	private static Activity mActivity;
	/**
	 * Starts at -1 so the first handle is 0.
	 */
	private int mNextHandle = -1;
	private IVideoRendererFactory mVideoRendererFactory;
	private IDecoderFactory mDecoderFactory = new H264DecoderFactory();
	private IVideoMixingOverlayCallback mCallback;
	/**
	 * Static, so it is shared by every instance and by onDestroy, and concurrent because binder
	 * calls arrive on several threads.
	 */
	private static Map<Integer, IHandlerThread> mHandlerThreadMap = new ConcurrentHashMap<Integer, IHandlerThread>();

	protected final IVideoMixingOverlayService.Stub binder = new IVideoMixingOverlayService.Stub() {

		@Override
		public void createBuffer(int handle, int bufferSize, long bufferLengthInMillis) throws RemoteException {
			Message msg = new Message();
			msg.what = 4;
			msg.arg1 = bufferSize;
			msg.obj = bufferLengthInMillis;
			processMessage(handle, msg);
		}

		@Override
		public synchronized int createOverlay(int mTSVCOverlayHandle) throws RemoteException {
			mNextHandle++;
			RTOPLogger.i(TAG, "createOverlay handle = " + mNextHandle);
			int videoScalingMode = 0;
			double version = AIDLServiceVersionManager.getPeerSupportedVersion();
			// The scaling mode is asked from the callback only when the peer reports version 1.1
			// or newer; otherwise it stays 0.
			if(version >= 1.1) {
				if (mCallback != null) {
					videoScalingMode = mCallback.getVideoScalingMode();
				}
			} else {
				RTOPLogger.w(TAG, "video scaling not supported");
			}
			// A new factory is made per overlay, so each thread keeps the scaling mode current at
			// its creation.
			mVideoRendererFactory = new GLVideoRendererFactory(videoScalingMode);
			VideoMixingHandlerThread thread = new VideoMixingHandlerThread(mNextHandle, mActivity, mVideoRendererFactory, mDecoderFactory);
			thread.start();
			thread.waitUntilHandlerReady();
			mHandlerThreadMap.put(mNextHandle, thread);
			return mNextHandle;
		}

		@Override
		public int getDecoderState(int handle) throws RemoteException {
			return mHandlerThreadMap.get(handle).getDecoderState();
		}

		@Override
		public double getRenderingFPS(int handle) throws RemoteException {
			return mHandlerThreadMap.get(handle).getRenderingFPS();
		}

		@Override
		public double getServiceVersion() throws RemoteException {
			return AIDLServiceVersionManager.getSupportedVersion();
		}

		@Override
		public boolean isHWDecodingSupported() throws RemoteException {
			boolean isHWDecodingSupported = DeviceCapabilityManager.supportHWDecoding();
			RTOPLogger.i(TAG, "isHWDecodingSupported = " + isHWDecodingSupported);
			return isHWDecodingSupported;
		}

		@Override
		public void registerCallback(int mTSVCOverlayHandle, IVideoMixingOverlayCallback cb) throws RemoteException {
			mCallback = cb;
			// Needs setActivity to have been called first.
			RTOPLogger.setCallback(cb, mActivity.getApplicationContext());
		}

		@Override
		public void removeOverlay(int mTSVCOverlayHandle) throws RemoteException {
			RTOPLogger.i(TAG, "removeOverlay");
			// The helper queues the stop before quitting the thread, and the entry is removed from
			// the map only afterwards.
			removeOverlayHelper(mTSVCOverlayHandle);
			mHandlerThreadMap.remove(mTSVCOverlayHandle);
		}

		@Override
		public void renderBuffer(int handle) throws RemoteException {
			Message msg = new Message();
			msg.what = 6;
			processMessage(handle, msg);
		}

		@Override
		public void sendBuffer(int handle, ByteArray array, int size) throws RemoteException {
			Message msg = new Message();
			msg.what = 5;
			msg.obj = array.getBytes();
			processMessage(handle, msg);
		}

		@Override
		public void sendClientVersion(double cVersion) throws RemoteException {
			AIDLServiceVersionManager.setPeerSupportedVersion(cVersion);
		}

		@Override
		public void setFormat(int mTSVCOverlayHandle, PixelFormat pixelFormat, int width, int height) throws RemoteException {
			RTOPLogger.i(TAG, "setFormat, handle = " + mTSVCOverlayHandle);
			Message msg = new Message();
			msg.what = 0;
			msg.arg1 = width;
			msg.arg2 = height;
			msg.obj = pixelFormat;
			processMessage(mTSVCOverlayHandle, msg);
		}

		@Override
		public void setLayout(int mTSVCOverlayHandle, Rect dest, int numClipRects, Rect[] visibleRects) throws RemoteException {
			RTOPLogger.i(TAG, "setLayout, handle = " + mTSVCOverlayHandle + ", numClippsRects = " + numClipRects + ", visibleRects = " + Arrays.toString(visibleRects));
			LayoutRects rects = new LayoutRects();
			rects.bounds = dest;
			// The first visible rect is dropped; for example, three rects give two regions, and
			// fewer than two give none.
			if (visibleRects == null || visibleRects.length < 2) {
				rects.regions = new Rect[0];
			} else {
				rects.regions = Arrays.copyOfRange(visibleRects, 1, visibleRects.length);
			}
			Message msg = new Message();
			msg.what = 1;
			msg.obj = rects;
			processMessage(mTSVCOverlayHandle, msg);
		}

		@Override
		public void startRendering(int mTSVCOverlayHandle) throws RemoteException {
			RTOPLogger.i(TAG, "startRendering");
			Message msg = new Message();
			msg.what = 2;
			processMessage(mTSVCOverlayHandle, msg);
		}

		@Override
		public void stopRendering(int mTSVCOverlayHandle) throws RemoteException {
			RTOPLogger.i(TAG, "stopRendering");
			Message msg = new Message();
			msg.what = 3;
			// False keeps the black placeholder unless a video renderer exists.
			msg.obj = (Boolean)false;
			processMessage(mTSVCOverlayHandle, msg);
		}
	};

	/**
	 * Messages for unknown or removed handles are dropped.
	 */
	private void processMessage(int handle, Message message) {
		IHandlerThread thread = mHandlerThreadMap.get(handle);
		if (thread != null) {
			thread.sendMessage(message);
		}
	}

	private void removeOverlayHelper(int handle) {
		IHandlerThread thread = mHandlerThreadMap.get(handle);
		if (thread == null) {
			return;
		}
		RTOPLogger.i(TAG, "destroying " + thread.getThreadName());
		Message msg = new Message();
		msg.what = 3;
		// True also releases the black renderer; quitSafely still lets this queued stop run before
		// the looper ends.
		msg.obj = (Boolean)true;
		processMessage(handle, msg);
		thread.quitThreadSafely();
	}

	public static void setActivity(Activity activity) {
		Logger2.info(TAG, "setActivity, activity = " + activity);
		mActivity = activity;
	}

	protected Map<Integer, IHandlerThread> getHandlerThreadMap() {
		return mHandlerThreadMap;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// The flag is checked with TRUE as its default; returning null gives the client no
		// interface.
		String id = getString(R.string.videoMixingFeatureFlag);
		if (FeatureFlagManager.getInstance().isFeatureEnabled(id,
				Boolean.TRUE)) {
			RTOPLogger.i(TAG, "onBind - " + id + " enabled");
			return binder;
		} else {
			RTOPLogger.i(TAG, "onBind - " + id + " disabled");
			return null;
		}

	}

	@Override
	public void onCreate() {
		RTOPLogger.resetCallback();
		Logger2.info(TAG, "onCreate");
	}

	@Override
	public void onDestroy() {
		RTOPLogger.resetCallback();
		Logger2.info(TAG, "onDestroy");
		// Each overlay is stopped and its thread quit before the map is cleared.
		for (Integer handle : mHandlerThreadMap.keySet()) {
			removeOverlayHelper(handle);
		}
		mHandlerThreadMap.clear();
	}
}
