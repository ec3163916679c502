package com.pelvaro.hdx.client.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.pelvaro.client.module.vd.mobilevc.IMobileDeviceController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MobileVirtualChannelHostTest {
    /**
     * Under scoped storage (Android R and later, the flag on by default) the camera's picture stays
     * where the camera wrote it: the host's asks for its location, size and removal find it there.
     */
    @Test
    public void scopedCameraPictureIsFoundWhereTheCameraWroteIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The row is made as launchCameraIntent makes it, and the camera writes the picture to it.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, "7");
        Uri uri = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = app.getContentResolver().openOutputStream(uri)) {
            out.write(new byte[] {1, 2, 3});
        }
        MobileVirtualChannelHost host = new MobileVirtualChannelHost(app, null, null);
        IMobileDeviceController controller = host.createDeviceController(new Handler(Looper.getMainLooper()), 1000,
                ScalingViewport.create(null, 4, 0, 1), null, null, null, false, 0, 0);
        ReflectionHelpers.setField(host, "cameraImageUri", uri);
        host.onCameraPictureReturned();

        String location = controller.getCameraImageFileLocation(7);
        assertNotNull("no location for the camera's picture", location);
        assertEquals(3, new File(location).length());
        assertEquals(3, controller.getCameraPictureSize(7));
        assertTrue(controller.removeCameraPicture(7));
        assertFalse(new File(location).exists());
    }
}
