/*
 * Describes a session opened by camera id, fps range and target Surface, which reports open, close
 * and failure through CameraSessionEvents.
 */
package com.pelvaro.rtme;

import android.util.Range;
import android.view.Surface;

/** Camera session interface. */
public interface ICameraSession {
    interface CameraSessionEvents {
        void onOpened();
        void onClosed();
        void onFailed(String error);
    }

    boolean isOpened();

    void close();

    void open(String cameraId, Range<Integer> captureFps, Surface surface);
}
