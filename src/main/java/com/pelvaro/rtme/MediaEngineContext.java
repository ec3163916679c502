/*
 * Keeps process-wide static state: the application Context and a lazily built ICameraService.
 * initialize must come before the first getCameraService call, since the service is built with
 * whatever Context is stored at that time; deinitialize clears both.
 */
package com.pelvaro.rtme;

import android.content.Context;

import com.pelvaro.rtme.videorenderer.VideoRenderer;

/**
 * Media Engine Context
 * Provides access to components of the Media Engine
 *
 * For internal use only.
 *
 */

public class MediaEngineContext {
    private static Context mContext = null;

    private static ICameraService mCameraService;

    public static void initialize(Context context)
    {
        mContext = context;
    }

    public static VideoCapturer createVideoCapturerForNative(long nativeConsumerHandle)
    {
        // Chains the capturer into a VideoFrameReceiver, which feeds a consumer bound to the given
        // native handle.
        return new VideoCapturer(
                getCameraService(),
                new VideoFrameReceiver(new NativeVideoFrameConsumer(nativeConsumerHandle)));
    }

    public static VideoRenderer createVideoRenderer()
    {
        return new VideoRenderer();
    }

    public static void deinitialize()
    {
        mContext = null;
        mCameraService = null;
    }

    public static synchronized ICameraService getCameraService() {
        if(mCameraService == null) {
            mCameraService = new CameraService(mContext);
        }
        return mCameraService;
    }
}
