/*
 * Declares how callers check whether camera access is allowed, list cameras, read a camera's type
 * and formats, and create a session that reports to a callback.
 */
package com.pelvaro.rtme;

/** Camera service interface. */
public interface ICameraService {

    int CAMERA_TYPE_UNKNOWN = 0;
    int CAMERA_TYPE_FRONT = 1;
    int CAMERA_TYPE_BACK = 2;
    int CAMERA_TYPE_EXTERNAL = 3;

    boolean isCameraAccessAllowed();

    String[] getCameraIdList();

    int getCameraType(String id);

    CaptureFormat[] getSupportedFormats(String deviceName);

    ICameraSession createCaptureSession(final ICameraSession.CameraSessionEvents callback);
}
