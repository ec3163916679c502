package com.pelvaro.rtme.videorenderer;

/**
 * Base for concrete render targets; VideoRenderer reaches them only through VideoSurfaceManager by
 * identifier.
 */
public abstract class VideoSurface {
    public static final int INVALID_IDENTIFIER = -1;
    /**
     * Assigned in the constructor, so INVALID_IDENTIFIER stays only if a subclass passes it in.
     */
    private int mIdentifier = INVALID_IDENTIFIER;
    public VideoSurface(int identifier) { mIdentifier = identifier; }
    public int identifier(){ return mIdentifier; }

    /**
     * Method must set the renderer's frame size and enable external rendering if useExternalRenderer is true.
     *
     * @param frameWidth frame's width
     * @param frameHeight frame's height
     * @param useExternalRenderer if true ExternalRenderer is enabled
     */
    public abstract boolean initialize(int frameWidth, int frameHeight, boolean useExternalRenderer);

    /**
     * Method must deinitialize the renderer.
     */
    public abstract void deinitialize();

    /**
     * Method must render the frame buffer to associated surface
     *
     * @param frameBuffer    the frame buffer
     * @param length of the buffer
     */
    public abstract void renderFrame(final byte[] frameBuffer, int length);

    /**
     * Method must return the status code of rendering. This status code depends on
     * specific implementation of renderer.
     * @return status code
     */
    public abstract int statusCode();

    // Video surface status codes

    public static final int STATUS_OK = 0;
    /**
     * Also returned by VideoRenderer.statusCode when no surface exists for the bound id, so
     * implementations should not reuse 1 for another meaning.
     */
    public static final int STATUS_INVALID_SURFACE = 1;
    @SuppressWarnings("unused")
    public static final int STATUS_I_FRAME_REQUIRED = 2;
    @SuppressWarnings("unused")
    public static final int STATUS_CAN_NOT_DECODE_FRAME = 3;
    /**
     * Codes 0 to 5 are shared with VideoRenderer callers; a new code needs a value that none of
     * these already uses.
     */
    public static final int STATUS_DECODER_TRY_AGAIN = 4;
    public static final int STATUS_DECODER_STOPPED = 5;

}
