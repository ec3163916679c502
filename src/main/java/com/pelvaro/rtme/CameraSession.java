/*
 * Drives a single camera2 capture. open calls openCamera, the device callback creates a capture
 * session on the caller's surface, and the session callback starts a repeating record request at
 * the requested fps range before reporting onOpened. Work must stay on the thread whose Looper
 * backs the Handler made in the constructor; open, close and the state callbacks throw otherwise.
 * Failures release whatever was created and go to onFailed, while close tears down the session and
 * device and reports onClosed.
 */
package com.pelvaro.rtme;

import android.annotation.SuppressLint;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;
import android.util.Range;
import android.view.Surface;

import java.util.Arrays;

public class CameraSession implements ICameraSession {
    private static final String TAG = "CameraSession";
    private CameraDevice mCameraDevice;
    private CameraCaptureSession mCaptureSession;
    private final CameraManager mCameraManager;
    private final CameraSessionEvents mEventHandler;
    /**
     * Set by open and read once the session is configured, as the auto-exposure target range.
     */
    private Range<Integer> mFrameRate;
    private final Handler mHandler;
    private boolean mIsOpened;
    private RmepLogger mLogger = RmepLogger.INSTANCE;
    /**
     * Guards mIsOpened so that isOpened can be read from other threads.
     */
    private Object mStateLock = new Object();
    private Surface mSurface;

    /**
     * Failed frames are only logged; the repeating request keeps running.
     */
    private class CameraCaptureCallback extends CameraCaptureSession.CaptureCallback {
        private CameraCaptureCallback() {
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession cameraCaptureSession, CaptureRequest captureRequest, CaptureFailure failure) {
            CameraSession.this.mLogger.d(CameraSession.TAG, "Camera capture failed (reason = " + failure.getReason() + ", frameNumber = " + failure.getFrameNumber() + ")");
        }
    }

    private class CameraDeviceStateCallback extends CameraDevice.StateCallback {
        private CameraDeviceStateCallback() {
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Disconnection is only reported; the device is not closed here and the opened state
            // does not change.
            CameraSession.this.checkIsOnCameraThread();
            CameraSession.this.reportProblem("CameraDevice is disconnected!");
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            CameraSession.this.checkIsOnCameraThread();
            CameraSession.this.reportProblem("CameraDevice rise an error (error = " + error + ")!");
        }

        @Override
        public void onOpened(CameraDevice camera) {
            CameraSession.this.checkIsOnCameraThread();
            // Stored before the session is created so that later failure paths and close can
            // release the device.
            CameraSession.this.mCameraDevice = camera;
            try {
                // The session's only output is the surface passed to open, and its callbacks
                // arrive on mHandler.
                camera.createCaptureSession(Arrays.asList(new Surface[]{CameraSession.this.mSurface}), new CaptureSessionCallback(), CameraSession.this.mHandler);
            } catch (CameraAccessException e) {
                camera.close();
                CameraSession.this.mCameraDevice = null;
                CameraSession.this.reportProblem("Could not create capture session.");
            }
        }
    }

    private class CaptureSessionCallback extends CameraCaptureSession.StateCallback {
        private CaptureSessionCallback() {
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
            CameraSession.this.checkIsOnCameraThread();
            cameraCaptureSession.close();
            // mCameraDevice was set in onOpened, which precedes any session callback.
            CameraSession.this.mCameraDevice.close();
            CameraSession.this.mCameraDevice = null;
            CameraSession.this.reportProblem("Could not configure CameraCaptureSession!");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            CameraSession.this.checkIsOnCameraThread();
            CameraSession.this.mCaptureSession = session;
            try {
                // Uses the record template with continuous-video autofocus and unlocked
                // auto-exposure, and takes the fps range from open.
                CaptureRequest.Builder requestBuilder = CameraSession.this.mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO));
                requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, Integer.valueOf(CaptureRequest.CONTROL_AE_MODE_ON));
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, Boolean.valueOf(false));
                requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, CameraSession.this.mFrameRate);
                requestBuilder.addTarget(CameraSession.this.mSurface);
                session.setRepeatingRequest(requestBuilder.build(), new CameraCaptureCallback(), CameraSession.this.mHandler);
                // The opened state is reported only after the repeating request is accepted.
                CameraSession.this.setOpened(true);
            } catch (CameraAccessException e) {
                session.close();
                CameraSession.this.mCaptureSession = null;
                CameraSession.this.mCameraDevice.close();
                CameraSession.this.mCameraDevice = null;
                CameraSession.this.reportProblem("Could not start CaptureRequest!");
            }
        }
    }

    public CameraSession(CameraManager cameraManager, CameraSessionEvents eventHandler) {
        this.mCameraManager = cameraManager;
        this.mEventHandler = eventHandler;
        // new Handler() binds to the constructing thread's Looper. That thread needs a Looper, and
        // it becomes the only thread allowed to drive the session.
        this.mHandler = new Handler();
        this.mSurface = null;
    }

    private void checkIsOnCameraThread() {
        // Compares the current thread with the thread of the Handler's Looper.
        if (Thread.currentThread() != this.mHandler.getLooper().getThread()) {
            throw new IllegalStateException("Non CameraSession thread!");
        }
    }

    private void reportProblem(String reason) {
        checkIsOnCameraThread();
        this.mLogger.e(TAG, "Report camera session problem (" + reason + ")");
        // With no event handler, problems are only logged.
        if (this.mEventHandler != null) {
            this.mEventHandler.onFailed(reason);
        }
    }

    private void setOpened(boolean opened) {
        checkIsOnCameraThread();
        synchronized (this.mStateLock) {
            // Events fire only on a real change of state, so repeated calls with the same value
            // stay silent.
            if (this.mIsOpened != opened) {
                this.mIsOpened = opened;
                if (this.mEventHandler != null) {
                    if (opened) {
                        this.mEventHandler.onOpened();
                    } else {
                        this.mEventHandler.onClosed();
                    }
                } else {
                    this.mLogger.d(TAG, "Chagne opened state to " + opened);
                }
            }
        }
    }

    @Override
    public void close() {
        checkIsOnCameraThread();
        // When not opened, this only warns. That includes a session whose open is still in
        // progress, since mIsOpened is set only after configuration.
        if (this.mIsOpened) {
            if (this.mCaptureSession != null) {
                try {
                    // A failure here is logged and teardown continues, so the session and device
                    // are still closed.
                    this.mCaptureSession.stopRepeating();
                } catch (CameraAccessException ex) {
                    this.mLogger.w(TAG, "CaptureSesion StopRepeating rise the exception:");
                    ex.printStackTrace();
                } catch (IllegalStateException ex2) {
                    this.mLogger.w(TAG, "CaptureSesion StopRepeating rise the exception:");
                    ex2.printStackTrace();
                }
                this.mCaptureSession.close();
                this.mCaptureSession = null;
            }
            if (this.mCameraDevice != null) {
                this.mCameraDevice.close();
                this.mCameraDevice = null;
            }
            this.mSurface = null;
            // Called last, so onClosed fires after resources are released.
            setOpened(false);
            return;
        }
        this.mLogger.w(TAG, "CameraSession is not opened!");
    }

    @Override
    public boolean isOpened() {
        boolean opened;
        synchronized (this.mStateLock) {
            opened = this.mIsOpened;
        }
        return opened;
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void open(String deviceName, Range<Integer> framerate, Surface surface) {
        checkIsOnCameraThread();
        if (this.mIsOpened) {
            this.mLogger.w(TAG, "CameraSession has been opened!");
            return;
        }
        this.mFrameRate = framerate;
        this.mSurface = surface;
        try {
            // A null handler makes camera2 use the calling thread's Looper; open has already
            // verified that is the camera thread, so the callbacks' checks pass.
            this.mCameraManager.openCamera(deviceName, new CameraDeviceStateCallback(), null);
        } catch (Exception e) {
            e.printStackTrace();
            if (this.mEventHandler != null) {
                this.mEventHandler.onFailed("Could not open camera!");
            }
        }
    }
}
