/*
 * Answers camera queries through the system CameraManager: the list of ids, supported capture
 * formats with frame-rate ranges, facing type, and permission. It also hands out CameraSession
 * objects bound to a caller's event handler. Each method fetches the manager anew. Camera access
 * failures are printed and turned into null or a default value rather than thrown.
 */
package com.pelvaro.rtme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class CameraService implements ICameraService {
    private static final double NANO_SECONDS_PER_SECOND = 1.0E9d;
    private static final String TAG = "CameraService";
    private final Context mContext;
    private RmepLogger mLogger = RmepLogger.INSTANCE;

    public CameraService(Context context) {
        this.mContext = context;
    }

    @Override
    public ICameraSession createCaptureSession(ICameraSession.CameraSessionEvents eventHandler) {
        this.mLogger.i(TAG, "Create new CameraSession");
        // "camera" is the value of Context.CAMERA_SERVICE, so the cast to CameraManager holds.
        return new CameraSession((CameraManager) this.mContext.getSystemService("camera"), eventHandler);
    }

    @Override
    public String[] getCameraIdList() {
        String[] cameraIdList;
        CameraAccessException e;
        CameraManager cameraManager = (CameraManager) this.mContext.getSystemService("camera");
        try {
            cameraIdList = cameraManager.getCameraIdList();
        } catch (CameraAccessException e2) {
            cameraIdList = null;
            e = e2;
            e.printStackTrace();
            return cameraIdList;
        }
        return cameraIdList;
    }

    @Override
    public CaptureFormat[] getSupportedFormats(String deviceName) {
        this.mLogger.d(TAG, "Lookup for supported formats for camera = " + deviceName);
        CameraManager cameraManager = (CameraManager) this.mContext.getSystemService("camera");
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(deviceName);
            // Spans all auto-exposure target ranges; for example, [15,30] and [30,60] give a
            // minimum of 15 and a maximum of 60.
            int finalFpsMin = Integer.MAX_VALUE;
            int finalFpsMax = 0;
            for (Range fpsRange : (Range[]) characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                finalFpsMin = Math.min(finalFpsMin, ((Integer) fpsRange.getLower()).intValue());
                finalFpsMax = Math.max(finalFpsMax, ((Integer) fpsRange.getUpper()).intValue());
            }
            List<CaptureFormat> supportedSizes = new ArrayList<>();
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            for (int imageFormat : map.getOutputFormats()) {
                for (Size size : map.getOutputSizes(imageFormat)) {
                    long minFrameDuration = map.getOutputMinFrameDuration(imageFormat, size);
                    int framerateFpsMaxInt;
                    // A zero minimum duration sets no per-size limit, so the widest auto-exposure
                    // maximum is used instead.
                    if (minFrameDuration == 0) {
                        framerateFpsMaxInt = finalFpsMax;
                    } else {
                        // Converts nanoseconds per frame to frames per second; for example,
                        // 33,333,333 ns rounds to 30.
                        framerateFpsMaxInt = (int) Math.round(1000000000.0d / ((double) minFrameDuration));
                    }
                    // With a high minimum duration the upper bound can fall below finalFpsMin, so
                    // the lower bound is capped at the upper bound.
                    Range<Integer> framerate = new Range<>(Integer.valueOf(Math.min(finalFpsMin, framerateFpsMaxInt)), Integer.valueOf(framerateFpsMaxInt));
                    this.mLogger.d(TAG, "format = " + imageFormat + " size = " + size.toString() + " framerate = " + framerate.toString());
                    supportedSizes.add(new CaptureFormat(imageFormat, size, framerate));
                }
            }
            return supportedSizes.toArray(new CaptureFormat[supportedSizes.size()]);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getCameraType(String deviceName) {
        // Stays 0 when the facing value is unrecognised or the lookup fails. Otherwise it becomes
        // 1 for front, 2 for back and 3 for external.
        int type = 0;
        CameraManager cameraManager = (CameraManager) this.mContext.getSystemService("camera");
        try {
            int facing = cameraManager.getCameraCharacteristics(deviceName).get(CameraCharacteristics.LENS_FACING).intValue();
            if (facing != CameraCharacteristics.LENS_FACING_FRONT) {
                switch (facing) {
                    case CameraCharacteristics.LENS_FACING_BACK:
                        type = 2;
                        break;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        type = 3;
                        break;
                }
            } else {
                type = 1;
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (CameraAccessException e2) {
            e2.printStackTrace();
        }
        return type;
    }

    @Override
    public boolean isCameraAccessAllowed() {
        // Checks only the runtime CAMERA permission.
        return ContextCompat.checkSelfPermission(this.mContext, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED;
    }
}
