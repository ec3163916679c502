/*
 * Adapts one VideoSurface to an overlay owned by the remote overlay service. The constructor asks
 * the service to create an overlay under a parent and keeps the returned handle, and later calls
 * forward to the service with that handle. initialize sets the format and starts rendering,
 * renderFrame streams a frame, setLayout positions it, deinitialize stops rendering and
 * removeOverlay discards it. The forwarding methods check the client's connection flag first and
 * only log when disconnected; RemoteExceptions are printed and swallowed, so callers get defaults
 * such as false, 0.0 or 0 rather than errors.
 */
package com.pelvaro.hdxrtme.videomixingoverlayclient;

import android.graphics.Rect;
import android.os.RemoteException;
import android.util.Log;

import com.pelvaro.client.module.vd.videomixingoverlaysdk.ByteArray;
import com.pelvaro.client.module.vd.videomixingoverlaysdk.PixelFormat;
import com.pelvaro.rtme.videorenderer.VideoSurface;

import java.util.Arrays;

public class VideoHandler extends VideoSurface {
    // Decoder states returned by the service's getDecoderState().
    private static final int RCV_DECODER_I_FRAME_REQUIRED = 2;
    private static final int RCV_DECODER_STATE_STOPPED = 3;
    private static final int RCV_DECODER_STATE_TRY_AGAIN = 101;
    private static final int RCV_DECODER_STATE_ERROR = 200;

    /**
     * Upper bound on bytes per sendBuffer call; a 250000-byte frame goes out as 100000, 100000 and
     * 50000.
     */
    private static final int MAX_CHUNK_SIZE = 100000; //100k

    private static final String TAG = "VideoHandler";
    /**
     * Service-assigned overlay handle, kept apart from the handle given to the superclass.
     */
    private int mHandle = -1;

    private final VideoMixingOverlayClient mOverlayClient;

    public VideoHandler(int handle, final VideoMixingOverlayClient overlayClient, int parent) {
        super(handle);
        mOverlayClient = overlayClient;
        try {
            // A RemoteException here aborts construction, so a VideoHandler never exists without
            // an overlay having been created for it.
            mHandle = overlayClient.getService().createOverlay(parent);
        } catch (RemoteException e) {
            e.printStackTrace();
            throw new RuntimeException("Could not create overlay!");
        }
    }

    @Override
    public void deinitialize() {
        try {
            if (mOverlayClient.isConnected()) {
                mOverlayClient.getService().stopRendering(mHandle);
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public double getRenderingFPS() {
        double fps = 0.0;
        try {
            if (mOverlayClient.isConnected()) {
                fps = mOverlayClient.getService().getRenderingFPS(mHandle);
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return fps;
    }

    @Override
    public boolean initialize(int width, int height, boolean dataIsH264) {
        // Stays false when disconnected or when either service call throws.
        boolean isDone = false;
        if (!mOverlayClient.isConnected()) {
            Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            return false;
        }
        try {
            // The format is set before rendering starts; if setFormat throws, startRendering is
            // skipped and false is returned.
            mOverlayClient.getService().setFormat(
                    mHandle,
                    dataIsH264 ? PixelFormat.H264 : PixelFormat.YUV,
                    width,
                    height
            );
            mOverlayClient.getService().startRendering(mHandle);
            isDone = true;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return isDone;
    }

    public void removeOverlay() {
        try {
            if (mOverlayClient.isConnected()) {
                mOverlayClient.getService().removeOverlay(mHandle);
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the frame to the service in chunks of at most MAX_CHUNK_SIZE bytes,
     * then renders it.
     */
    @Override
    public void renderFrame(byte[] frame, int presentationTimeUs) {
        try {
            if (mOverlayClient.isConnected()) {
                // createBuffer announces the total size and timestamp, the chunks follow, and
                // renderBuffer ends the sequence; all three use the same overlay handle for one
                // frame.
                mOverlayClient.getService().createBuffer(mHandle, frame.length, presentationTimeUs);

                // copyOfRange clamps the last chunk, so 150000 bytes go as 100000 then 50000; an
                // empty frame sends no chunks but still creates and renders a buffer.
                for (int i = 0; i < frame.length; i = i + MAX_CHUNK_SIZE) {
                    byte[] chunk = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + MAX_CHUNK_SIZE));
                    mOverlayClient.getService().sendBuffer(mHandle, new ByteArray(chunk), chunk.length);
                }

                mOverlayClient.getService().renderBuffer(mHandle);
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setLayout(final int left, final int top,
                              final int right, final int bottom,
                              final Rect[] regions) {
        Rect rect = new Rect(left, top, right, bottom);

        try {
            if (mOverlayClient.isConnected()) {
                // Sends the outer rectangle together with the region array and its count.
                mOverlayClient.getService().setLayout(mHandle, rect, regions.length, regions);
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int statusCode() {
        // 0 is returned when disconnected, on RemoteException, or for any decoder state not
        // matched below.
        int state = 0;
        try {
            if (mOverlayClient.isConnected()) {
                int decoderStatus = mOverlayClient.getService().getDecoderState(mHandle);
                // Maps service decoder states onto status codes: try-again gives 4, I-frame
                // required gives 2, stopped gives 5, and any value of 200 or more gives 3, so 250
                // yields 3.
                if (decoderStatus == RCV_DECODER_STATE_TRY_AGAIN) {
                    state = 4;
                } else if (decoderStatus == RCV_DECODER_I_FRAME_REQUIRED) {
                    state = 2;
                } else if (decoderStatus == RCV_DECODER_STATE_STOPPED) {
                    state = 5;
                } else if (decoderStatus >= RCV_DECODER_STATE_ERROR) {
                    state = 3;
                }
            } else {
                Log.e(TAG, "VideoMixingOverlayClient is not connected!");
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return state;
    }
}
