package com.pelvaro.rtme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.graphics.ImageFormat;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoCapturerTest {

    // A camera session that can't be made ends start() with false instead of leaving it waiting.
    @Test
    public void startReturnsWhenTheSessionCannotBeCreated() throws Exception {
        ICameraService service = new ICameraService() {
            @Override public boolean isCameraAccessAllowed() { return true; }
            @Override public String[] getCameraIdList() { return new String[]{"0"}; }
            @Override public int getCameraType(String id) { return CAMERA_TYPE_BACK; }
            @Override public CaptureFormat[] getSupportedFormats(String deviceName) {
                return new CaptureFormat[]{new CaptureFormat(ImageFormat.YV12, new Size(640, 480), new Range<>(15, 30))};
            }
            @Override public ICameraSession createCaptureSession(ICameraSession.CameraSessionEvents callback) {
                throw new IllegalStateException("camera in use");
            }
        };
        VideoCapturer.IFrameReceiver receiver = new VideoCapturer.IFrameReceiver() {
            @Override public boolean configure(int width, int height) { return true; }
            @Override public Surface getSurface() { return null; }
            @Override public void onCapturingFailed(String message) { }
            @Override public void release() { }
        };

        VideoCapturer capturer = new VideoCapturer(service, receiver);
        AtomicReference<Boolean> started = new AtomicReference<>();
        Thread caller = new Thread(() -> started.set(capturer.start("0", 640, 480, 30)));
        caller.start();
        caller.join(10000);
        assertFalse("start() is still waiting", caller.isAlive());
        assertEquals(Boolean.FALSE, started.get());
    }
}
