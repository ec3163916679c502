/*
 * Drives a native media engine through a long handle, running every engine call on one
 * HandlerThread so the handle is created, used and cleared there. initialize and deinitialize post
 * their work and block the caller on a latch until it finishes; processRmepMessage posts without
 * waiting. Native code calls back into onMediaEngineShutdown and onOutgoingRmepMessage, which hop
 * onto the same thread before reaching the delegate. deinitialize only stops the engine; the
 * handle is released when native code reports shutdown.
 */
package com.pelvaro.rtme;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

/**
 * Runs the native media engine on a dedicated handler thread.
 */
public class MediaEngineService
{
    private static final String TAG = "MediaEngineService";

    static {
        try {
            // Static initializers run in textual order, so the library load is attempted before
            // MEDIA_VERSION calls into native code.
            System.loadLibrary("RTMediaEngineSRVNative");
        } catch (UnsatisfiedLinkError ex) {
            Log.e(TAG, "Could not load RTMediaEngineSRVNative library", ex);
        }
    }

    /**
     * Evaluated once, when the class is loaded.
     */
    public static final String MEDIA_VERSION = nativeMediaVersion();

    public static boolean isCompatibleWithRtc(String supportedVersions, String currentVersion)
    {
        return nativeCheckRtcRtmeCompatibility(MEDIA_VERSION, supportedVersions, currentVersion);
    }

    public static int getVideoScalingMode()
    {
        return nativeGetVideoScalingMode();
    }

    private MediaEngineServiceDelegate mDelegate;
    private HandlerThread mThread;
    private Handler mHandler;
    /**
     * Native engine handle; 0 means no engine, which is what isInitialized tests.
     */
    private long mMediaEngineService = 0;
    private Context mContext;
    /**
     * Static, so one monitor is shared by every instance and replaced on each successful setup
     * path.
     */
    private static RtmeNetworkMonitor mNetworkMonitor;
    private RmepLogger mLogger;

    public MediaEngineService(Context context, MediaEngineServiceDelegate delegate)
    {
        mDelegate = delegate;
        mContext = context;
        mThread = new HandlerThread("MediaEngineServiceThread");
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        mLogger = RmepLogger.INSTANCE;
    }

    // Callbacks from native code
    private void onMediaEngineShutdown(final long handle)
    {
        // Posting keeps the handle check and clear on the same thread as initialize, so they
        // cannot interleave.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLogger.i(TAG, "Shutdown (handle = " + handle + " mediaEngineService = " + mMediaEngineService + ")");
                // A shutdown for any other handle is ignored, such as a late callback arriving
                // after the engine was replaced or already cleared.
                if (mMediaEngineService != handle)
                    return;

                nativeRelease(mMediaEngineService);
                mMediaEngineService = 0;
                if (mDelegate != null)
                    mDelegate.onShutdown();
            }
        });
    }

    private void onOutgoingRmepMessage(final String message)
    {
        // Forwarding on the handler thread keeps outgoing messages in order relative to shutdown
        // and other posted work.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mDelegate != null)
                    mDelegate.onOutgoingRmepMessage(message);
            }
        });
    }

    // public interface
    public boolean isInitialized()
    {
        return mMediaEngineService != 0;
    }

    public boolean initialize(final String rtcRequestedVersion,
                              final boolean disableRtcLog,
                              final boolean disableRtmeLog)
    {
        mLogger.d(TAG, "Initializing...");

        final CountDownLatch lock = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                boolean ok = false;
                // The one-pass loop lets each failure break to the shared cleanup below.
                do {
                    // Counts as success without creating a second native engine, and skips the
                    // cleanup below.
                    if (mMediaEngineService != 0) {
                        mLogger.e(TAG, "Already initialized!");
                        ok = true;
                        break;
                    }
                    MediaEngineContext.initialize(mContext);
                    mNetworkMonitor = RtmeNetworkMonitor.getInstance(mContext);

                    // Passes the app's files and cache directories as absolute paths; a return of
                    // 0 means native setup failed.
                    mMediaEngineService = nativeInit(rtcRequestedVersion, mContext.getFilesDir().getAbsolutePath(), mContext.getCacheDir().getAbsolutePath(), disableRtcLog, disableRtmeLog);
                    if (mMediaEngineService == 0) {
                        mLogger.e(TAG, "Could not init native MediaEngineService!");
                        break;
                    }
                    ok = nativeStart(mMediaEngineService);
                    if (!ok) {
                        // The created but unstarted engine is freed and the handle cleared, so
                        // isInitialized stays false.
                        nativeRelease(mMediaEngineService);
                        mMediaEngineService = 0;
                        mLogger.e(TAG, "Could not start native MediaEngineService!");
                        break;
                    }
                } while(false);
                // Reverses MediaEngineContext.initialize on every failure path, leaving no
                // half-set-up context.
                if (!ok) {
                    MediaEngineContext.deinitialize();
                }
                // Reached on every path through the loop, releasing the caller waiting below.
                lock.countDown();
            }
        });
        // If interrupted, the wait goes on until setup finishes and the interrupt flag is restored.
        boolean interrupted = false;
        while (true) {
            try {
                lock.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted)
            Thread.currentThread().interrupt();
        mLogger.d(TAG, mMediaEngineService == 0 ? "Initialization failed" : "Initialization done");
        // Reading the handle after the latch sees the value written on the handler thread, since
        // countDown happens-before await returns.
        return mMediaEngineService == 0 ? false : true;
    }

    public void deinitialize()
    {
        mLogger.i(TAG, "Deinitializing...");

        final CountDownLatch lock = new CountDownLatch(1);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    // Only stops the engine; the handle stays set until native code reports
                    // shutdown through onMediaEngineShutdown.
                    nativeStop(mMediaEngineService);
                } else {
                    mLogger.e(TAG, "Is not initialized!");
                }
                lock.countDown();
            }
        });
        try {
            // An interrupt ends this wait early, while the posted stop still runs later on the
            // handler thread.
            lock.await();
            mLogger.d(TAG, "Deinitializing done");
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void processRmepMessage(final String message)
    {
        // Not waited on; messages reach native code in posting order on the handler thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isInitialized()) {
                    nativeProcessRmepMessage(mMediaEngineService, message);
                } else {
                    mLogger.e(TAG, "Is not initialized!");
                }
            }
        });
    }

    // Native interface. Implemented in native code.
    private native long nativeInit(String versions, String filePath, String cacheFilePath, boolean disableRtcLog, boolean disableRtmeLog);
    private native void nativeRelease(long handle);

    private native boolean nativeStart(long handle);
    private native void nativeStop(long handle);

    private native void nativeProcessRmepMessage(long handle, String rmep_message);

    private static native String nativeMediaVersion();
    private static native boolean nativeCheckRtcRtmeCompatibility(String mediaEngineVersion, String supportedVersions, String currentVersion);

    private static native int nativeGetVideoScalingMode();
}
