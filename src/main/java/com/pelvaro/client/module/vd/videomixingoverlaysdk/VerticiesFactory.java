/*
 * Builds four corner positions in normalized -1 to 1 coordinates that place a video of one size
 * into a window of another. cropped scales the quad beyond the window edges so the video fills it
 * and the overflowing axis is cut off; letterbox shrinks one axis so the whole video fits with
 * empty bands. Both compare the window and video aspect ratios and return corners in the same
 * order.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

class VerticiesFactory {

    private static final String TAG = "VerticiesFactory";

    private final int mWindowWidth;
    private final int mWindowHeight;
    private final int mVideoWidth;
    private final int mVideoHeight;

    public VerticiesFactory(int windowWidth, int windowHeight, int videoWidth, int videoHeight) {
        mWindowWidth = windowWidth;
        mWindowHeight = windowHeight;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;

        RTOPLogger.i(TAG, "window - (" + windowWidth + ", " + windowHeight + ")");
        RTOPLogger.i(TAG,"video - (" + videoWidth + ", " + videoHeight + ")");
    }

    /**
     * Crop, preserving the aspect ratio on the axis that fills the window
     */
    public float[] cropped() {

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        // Non-positive video sizes skip scaling and give the full-window quad.
        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float heightRatio = (float) mWindowHeight / (float) mVideoHeight;
            float widthRatio = (float) mWindowWidth / (float) mVideoWidth;

            float windowRatio = (float) mWindowWidth / (float) mWindowHeight;
            float videoRatio = (float) mVideoWidth / (float) mVideoHeight;

            // crop the longer edge
            if (windowRatio > videoRatio) {
                scaleY = widthRatio / heightRatio;
            } else {
                scaleX = heightRatio / widthRatio;
            }
        }

        RTOPLogger.i(TAG,"cropped scale = (" + scaleX + ", " + scaleY + ")");

        float vertices[] = new float[8];

        // Corners in order top-left, bottom-left, top-right, bottom-right.
        vertices[0] = -1f * scaleX;
        vertices[1] =  1f * scaleY;
        vertices[2] = -1f * scaleX;
        vertices[3] = -1f * scaleY;
        vertices[4] =  1f * scaleX;
        vertices[5] =  1f * scaleY;
        vertices[6] =  1f * scaleX;
        vertices[7] = -1f * scaleY;

        return vertices;
    }

    /**
     * Letterbox, preserving the aspect ratio on the axis that does not fill the window
     */
    public float[] letterbox() {

        float scaleX = 1.0f;
        float scaleY = 1.0f;

        if (mVideoWidth > 0 && mVideoHeight > 0) {
            float heightRatio = (float) mWindowHeight / (float) mVideoHeight;
            float widthRatio = (float) mWindowWidth / (float) mVideoWidth;

            float windowRatio = (float) mWindowWidth / (float) mWindowHeight;
            float videoRatio = (float) mVideoWidth / (float) mVideoHeight;

            // letterbox the shorter edge
            if (windowRatio < videoRatio) {
                scaleY = widthRatio / heightRatio;
            } else {
                scaleX = heightRatio / widthRatio;
            }
        }

        RTOPLogger.i(TAG, "letterbox scale = (" + scaleX + ", " + scaleY + ")");

        float vertices[] = new float[8];

        vertices[0] = -1f * scaleX;
        vertices[1] =  1f * scaleY;
        vertices[2] = -1f * scaleX;
        vertices[3] = -1f * scaleY;
        vertices[4] =  1f * scaleX;
        vertices[5] =  1f * scaleY;
        vertices[6] =  1f * scaleX;
        vertices[7] = -1f * scaleY;

        return vertices;
    }
}
