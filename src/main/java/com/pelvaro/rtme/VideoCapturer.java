/*
 * Opens a camera capture session for a given camera, size and frame rate, delivering frames to an
 * IFrameReceiver's Surface, and later closes it. start runs on the caller's thread: it validates
 * the request, picks a frame-rate range, ensures a HandlerThread is running, posts the open work
 * there and blocks on a one-shot latch. The latch is released by onOpened, by onFailed, or by the
 * posted code itself when configuration or creation fails. stop posts stopInternal to the camera
 * thread, waits for it and then quits the thread, so the next start builds a new one. mSession is
 * null whenever a new session may be created.
 */
package com.pelvaro.rtme;

import android.graphics.ImageFormat;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.CountDownLatch;

public class VideoCapturer implements ICameraSession.CameraSessionEvents {
    private final static String TAG = "VideoCapturer";

    private HandlerThread mCameraThread = null;
    private Handler mCameraThreadHandler = null;
    private final ICameraService mCameraService;
    private IFrameReceiver mReceiver;
    private ICameraSession mSession;
    private RmepLogger mLogger;
    /**
     * A new latch of count 1 is made for each start. start blocks on it until one of the outcome
     * paths counts it down; later countDown calls on it do nothing.
     */
    private CountDownLatch mOpenStateLock;

    public interface IFrameReceiver {
        boolean configure(int width, int height);

        Surface getSurface();

        void onCapturingFailed(String message);

        void release();
    }

    public VideoCapturer(ICameraService cameraService, IFrameReceiver receiver) {
        mCameraService = cameraService;
        mReceiver = receiver;
        mLogger = RmepLogger.INSTANCE;
    }

    /**
     * Compares against the looper's thread, so calls from any other thread throw. onFailed and
     * stopInternal rely on this.
     */
    private void checkIsOnCameraThread() {
        if (Thread.currentThread() != this.mCameraThreadHandler.getLooper().getThread()) {
            throw new IllegalStateException("Non CameraSession thread!");
        }
    }

    @Nullable
    private Range<Integer> getSupportedFrameRateRange(String cameraId, int width, int height, double frameRate) {
        Range<Integer> nv21FrameRate = null;

        Size frameSize = new Size(width, height);
        for (CaptureFormat format : mCameraService.getSupportedFormats(cameraId)) {
            // The cast truncates, so 29.97 becomes 29 and matches a [15,30] range.
            if (format.size.equals(frameSize) && format.frameRate.contains((int) frameRate)) {
                switch (format.format) {
                    case ImageFormat.YV12:
                        // Prefer YV12 first
                        return format.frameRate;
                    case ImageFormat.YUV_420_888:
                        nv21FrameRate = format.frameRate;
                        break;
                }
            }
        }

        // Fall back to YUV_420_888
        return nv21FrameRate;
    }

    /**
     * A handler is created only when this call starts the thread, so an already running thread
     * keeps its existing handler.
     */
    private synchronized void startCameraThreadIfNeeded() {
        // Re-create the thread object
        if (mCameraThread == null) {
            mCameraThread = new HandlerThread("VideoCapturerThread");
        }

        // Start the thread if the thread is dead
        if (!mCameraThread.isAlive()) {
            mCameraThread.start();
            mCameraThreadHandler = new Handler(mCameraThread.getLooper());
        }
    }

    private void stopCameraThread() {
        // quitSafely lets messages already due finish, but nothing waits here for the thread to
        // end.
        mCameraThread.quitSafely();

        // Thread object and handler are recreated in startCameraThreadIfNeeded
        mCameraThreadHandler = null;
        mCameraThread = null;
    }

    /**
     * The receiver is released even when no open session exists. mSession itself is cleared later,
     * in onClosed.
     */
    private void stopInternal() {
        checkIsOnCameraThread();
        mLogger.i(TAG, "Stop video capturing...");

        if (mSession != null && mSession.isOpened()) {
            // mSession is reset in onClosed
            mSession.close();
        }

        mReceiver.release();
    }

    public boolean isStarted() {
        return mSession != null && mSession.isOpened();
    }

    @Override
    public void onClosed() {
        mLogger.i(TAG, "CameraSession closed successfully");

        // Allow to create new session
        mSession = null;
    }

    @Override
    public void onFailed(@NonNull String message) {
        mLogger.d(TAG, "onFailed = " + message);

        checkIsOnCameraThread();

        if (isStarted()) {
            stopInternal();

            if (mReceiver != null) {
                mReceiver.onCapturingFailed(message);
            }
        } else if (mOpenStateLock != null) {
            // Opening failed: release the receiver and the waiting start()
            mReceiver.release();
            mOpenStateLock.countDown();
        }
    }

    @Override
    public void onOpened() {
        mLogger.i(TAG, "CameraSession opened successfully");

        if (mOpenStateLock != null) {
            mOpenStateLock.countDown();
        }
    }

    /**
     * Every early return happens before the camera thread is touched. A non-null mSession rejects
     * a second start until onClosed or a failed start clears it.
     */
    public boolean start(@NonNull final String cameraId, final int width, final int height, final double frameRate) {
        mLogger.i(TAG, "Start video capturing with configuration (cameraId = " + cameraId + " width = " + width + " height = " + height + " frameRate = " + frameRate + ")");

        if (mCameraService == null) {
            mLogger.e(TAG, "CameraService is null!");
            return false;
        }

        if (mSession != null) {
            mLogger.e(TAG, "Camera session is available!");
            return false;
        }

        if (!mCameraService.isCameraAccessAllowed()) {
            mLogger.d(TAG, "Camera permission is not granted!");
            return false;
        }

        final Range<Integer> frameRateRange = getSupportedFrameRateRange(cameraId, width, height, frameRate);
        if (frameRateRange == null) {
            mLogger.e(TAG, "Could not find corresponding format for cameraId = " + cameraId + " width = " + width + " height = " + height + " frameRate = " + frameRate);
            return false;
        }


        startCameraThreadIfNeeded();

        // Released when the session opens or fails
        mOpenStateLock = new CountDownLatch(1);

        mCameraThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                try {
                    // If the receiver refuses the size, start wakes with mSession still null and
                    // returns false.
                    if (!mReceiver.configure(width, height)) {
                        mOpenStateLock.countDown();
                        return;
                    }

                    mSession = mCameraService.createCaptureSession(VideoCapturer.this);
                    // The result of open arrives through onOpened or onFailed, and either of them
                    // releases the latch.
                    mSession.open(cameraId, frameRateRange, mReceiver.getSurface());

                } catch (Exception e) {
                    // An exception here releases the receiver and the waiting start().
                    mLogger.e(TAG, e.getMessage());

                    // Error raised during creating session
                    // Release Receiver in order to reuse it later
                    mReceiver.release();
                    // Allow to create a new session
                    mSession = null;
                    mOpenStateLock.countDown();
                }
            }
        });

        // Wait until the camera session opens or fails
        boolean interrupted = false;
        // An interrupt does not end the wait early, so mSession is never read while the camera
        // thread may still be setting it up. The interrupt flag is restored afterwards.
        while (true) {
            try {
                mOpenStateLock.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }

        // A created but unopened session is discarded here, so a later start is not rejected by
        // the mSession check.
        boolean started = mSession != null && mSession.isOpened();
        if (!started) {
            mSession = null;
            mLogger.d(TAG, "VideoCapturer didn't start.");
        } else {
            mLogger.d(TAG, "VideoCapturer is started");
        }

        return started;
    }

    public void stop() {
        mLogger.d(TAG, "Stopping...");

        boolean isCapturing = mSession != null && mSession.isOpened();
        if (!isCapturing) {
            mLogger.i(TAG, "Camera session is not opened!");
            return;
        }

        if (mCameraThread == null || mCameraThreadHandler == null) {
            mLogger.e(TAG, "CameraThread or CameraThreadHandler is already dead!");
            return;
        }

        // Calling stop from the camera thread would block it on a latch that only its own queued
        // runnable can release.
        if (Thread.currentThread() == mCameraThread) {
            throw new IllegalStateException("Could not call this method from the cameraThread!");
        }

        final CountDownLatch counter = new CountDownLatch(1);
        mCameraThreadHandler.post(new Runnable() {

            @Override
            public void run() {
                stopInternal();
                counter.countDown();
            }
        });

        try {
            mLogger.i(TAG, "Wait until camera session stops");
            counter.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        stopCameraThread();

        mLogger.d(TAG, "Camera stopped successfully!");
    }
}
