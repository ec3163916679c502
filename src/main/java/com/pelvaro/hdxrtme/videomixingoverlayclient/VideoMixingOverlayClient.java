/*
 * Binds to an overlay service in another app package and keeps a map of video handlers keyed by
 * integer handle, which it also serves as video surfaces through the base manager.
 * connectToReceiver starts a bind and blocks up to five seconds on a latch that the connection
 * callback releases. On connect, a callback is registered that answers scaling-mode queries and
 * forwards the remote side's log records into the local logger. Both a requested disconnect and a
 * system-reported one clear the connected flag and unbind.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayCallback;
import com.pelvaro.client.module.vd.videomixingoverlaysdk.IVideoMixingOverlayService;
import com.pelvaro.rtme.MediaEngineService;
import com.pelvaro.rtme.RmepLogger;
import com.pelvaro.rtme.videorenderer.VideoSurface;
import com.pelvaro.rtme.videorenderer.VideoSurfaceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class VideoMixingOverlayClient extends VideoSurfaceManager {
    private static final String TAG = "VMOverlayClient";
    private Intent mIntent = new Intent();
    private ServiceConnection mConnection;
    private Context mContext;
    private IVideoMixingOverlayService mVMOverlayService;
    private Map<Integer, VideoHandler> mVideoHandlerMap = new HashMap<>();
    /**
     * Written from the connection callbacks and read by the thread waiting in connectToReceiver,
     * so it is volatile.
     */
    private volatile boolean mIsConnected = false;
    /**
     * Starts at zero so an await before any connect returns at once; connectToReceiver swaps in a
     * count of one for each attempt.
     */
    private CountDownLatch mCountDownLatch = new CountDownLatch(0);
    private RmepLogger rmLog = RmepLogger.INSTANCE;

    public VideoMixingOverlayClient(Context context) {
        mConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i(TAG, "onServiceConnected");
                mVMOverlayService = IVideoMixingOverlayService.Stub.asInterface(service);
                // If asInterface yields null the flag stays false, but the latch is still released
                // so the waiter wakes and reports failure.
                mIsConnected = mVMOverlayService != null;
                // signal count down when we bind to the service
                mCountDownLatch.countDown();
                if(mIsConnected) {
                    try {
                        mVMOverlayService.registerCallback(-1, new IVideoMixingOverlayCallback.Stub() {
                            @Override
                            public int getVideoScalingMode() {
                                return MediaEngineService.getVideoScalingMode();
                            }

                            @Override
                            public void log(String logLevel, String logStringFormat, String logTag, String functionLabel, String component, String categorySuffix, int ndc, String logMessage, String exceptionString) {
                                // Joins the fields into one line, e.g. level I, format F, tag T,
                                // label L, component C, suffix S and message M give "I[F]: T [L] C
                                // S: M"; " Exception: ..." is appended only when an exception
                                // string is supplied.
                                rmLog.sendLogPreFormatted(component, ndc, logLevel + "[" + logStringFormat + "]: " + logTag + " [" + functionLabel + "] " + component + " " + categorySuffix + ": " + logMessage + ((exceptionString == null) ? "" : (" Exception: " + exceptionString)));
                            }
                        });
                    } catch (RemoteException e) {
                        rmLog.e(TAG, "Failed to register Callback with RfAndroid", e);
                    } catch (NullPointerException ne) {
                        rmLog.e(TAG, "Failed to register Callback with RfAndroid", ne);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.i(TAG, "onServiceDisconnected");
                mIsConnected = false;
                // Unbinding here drops the binding, so after a lost connection a new
                // connectToReceiver call is needed to reach the service again.
                unbindFromReceiverService();
            }
        };

        mContext = context;
        mIntent.setComponent(
                new ComponentName(
                        "com.pelvaro.Receiver",
                        "com.pelvaro.client.module.vd.videomixingoverlaysdk.VideoMixingOverlayService"
                )
        );
    }

    private void unbindFromReceiverService() {
        try {
            mContext.unbindService(mConnection);
        } catch (IllegalArgumentException ie) {
            rmLog.e(TAG, "Failed to unbind service ", ie);
        }
    }

    public boolean connectToReceiver() {
        Log.i(TAG, "connectToReceiver");
        mCountDownLatch = new CountDownLatch(1);
        mContext.bindService(mIntent, mConnection, Context.BIND_AUTO_CREATE);
        try {
            // The await result is ignored, so on timeout or interrupt the method returns whatever
            // the flag holds, false unless the callback already arrived.
            mCountDownLatch.await(5L, TimeUnit.SECONDS); // 5 second timeout
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return mIsConnected;
    }

    public void createVideoHandler(int handle, int parentHandle) {
        if (mVideoHandlerMap.containsKey(handle)) {
            // A duplicate handle leaves the existing handler in place and fails the call instead
            // of replacing it.
            throw new RuntimeException("VideoHandler with handle = " + handle + " is already exists!");
        }
        mVideoHandlerMap.put(
                handle,
                new VideoHandler(handle, this, parentHandle)
        );
    }

    public void disconnectFromReceiver() {
        Log.i(TAG, "disconnectFromReceiver");
        mIsConnected = false;
        unbindFromReceiverService();
    }

    public IVideoMixingOverlayService getService() {
        // Null until a connection has delivered a binder.
        return mVMOverlayService;
    }

    public VideoHandler getVideoHandler(int handle) {
        return mVideoHandlerMap.get(handle);
    }

    @Override
    public VideoSurface getVideoSurface(int handle) {
        // Returns null for a handle never created or already removed.
        return mVideoHandlerMap.get(handle);
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    public void removeVideoHandler(int handle) {
        if (mVideoHandlerMap.containsKey(handle)) {
            // The handler's overlay is removed before the map entry is dropped; an unknown handle
            // is ignored.
            mVideoHandlerMap.get(handle).removeOverlay();
            mVideoHandlerMap.remove(handle);
        }
    }
}
