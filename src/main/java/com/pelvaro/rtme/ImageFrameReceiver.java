/*
 * Receives frames through an ImageReader surface in YV12 format and hands each frame's three
 * planes, strides, size and timestamp to a consumer as a VideoFrame. configure creates the reader
 * and must run before getSurface. The capturer then draws into that surface, and each available
 * image is forwarded and closed. release detaches and drops the reader, so configure is needed
 * again before the surface can be fetched.
 */
package com.pelvaro.rtme;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.view.Surface;

public class ImageFrameReceiver implements VideoCapturer.IFrameReceiver, ImageReader.OnImageAvailableListener {
    private static final String TAG = "ImageFrameReceiver";
    /**
     * With one buffered image, the reader holds at most one frame; it cannot deliver another until
     * the current one is closed.
     */
    private static final int MAX_IMAGES = 1;
    private ImageReader mImageReader;
    private IVideoFrameConsumer mConsumer;

    public ImageFrameReceiver(IVideoFrameConsumer consumer) {
        mConsumer = consumer;
    }

    @Override
    public boolean configure(int width, int height) {
        mImageReader = ImageReader.newInstance(width, height, ImageFormat.YV12, MAX_IMAGES);
        // A null handler makes the callback run on the looper of the thread calling configure.
        mImageReader.setOnImageAvailableListener(this, null);
        return true;
    }

    @Override
    public Surface getSurface() {
        return mImageReader.getSurface();
    }

    @Override
    public void onCapturingFailed(String error) {
        if (mConsumer != null) {
            mConsumer.processError(error);
        }
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            // acquireLatestImage returns null when no new frame is ready, so there is nothing to
            // forward or close.
            final Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }
            processPlaneImage(image);
            image.close();
        } catch (IllegalStateException e) {
            Log.w(TAG, "Could not process frame!");
            e.printStackTrace();
        }
    }

    void processPlaneImage(Image image) {
        IVideoFrameConsumer consumer = mConsumer;
        if (consumer == null)
            return;

        final Image.Plane[] planes = image.getPlanes();
        // The plane buffers belong to the Image and are closed with it right after this call, so
        // the consumer must use or copy them before returning. Only the second plane's row stride
        // is passed, on the premise that both chroma planes share it.
        consumer.processVideoFrame(
                new IVideoFrameConsumer.VideoFrame(
                        planes[0].getBuffer(),
                        planes[1].getBuffer(),
                        planes[2].getBuffer(),
                        planes[0].getRowStride(),
                        planes[1].getRowStride(),
                        image.getWidth(),
                        image.getHeight(),
                        image.getTimestamp(),
                        null)
        );
    }

    @Override
    public void release() {
        // Detaches the listener and closes the reader.
        mImageReader.setOnImageAvailableListener(null, null);
        mImageReader.close();
        mImageReader = null;
    }
}
