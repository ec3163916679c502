package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The overlay job: the media engine binds the overlay service, creates an overlay and sets an H264
 * format on it; the overlay's own thread takes the format and reports that its decoder waits for
 * rendering to start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VideoMixingOverlayServiceTest {

    @Test
    public void boundOverlayTakesItsFormatOnItsOwnThread() throws Exception {
        VideoMixingOverlayService service = Robolectric.buildService(VideoMixingOverlayService.class).create().get();
        IVideoMixingOverlayService overlay = IVideoMixingOverlayService.Stub.asInterface(service.onBind(new Intent()));
        overlay.sendClientVersion(1.1);

        int handle = overlay.createOverlay(7);
        assertEquals(IDecoder.DecoderState.DECODER_SUCCESS.toInt(), overlay.getDecoderState(handle));

        overlay.setFormat(handle, PixelFormat.H264, 640, 480);
        int state = overlay.getDecoderState(handle);
        for (int i = 0; i < 3000 && state == IDecoder.DecoderState.DECODER_SUCCESS.toInt(); i++) {
            Thread.sleep(20);
            state = overlay.getDecoderState(handle);
        }
        assertEquals(IDecoder.DecoderState.DECODER_ERROR_NOT_CREATED.toInt(), state);

        overlay.removeOverlay(handle);
        service.onDestroy();
    }
}
