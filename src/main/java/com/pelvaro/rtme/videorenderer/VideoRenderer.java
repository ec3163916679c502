package com.pelvaro.rtme.videorenderer;

import com.pelvaro.rtme.RmepLogger;

/**
 *
 * Class for rendering video frames on the surface bound to VideoRenderer.
 * <p>
 *     Note that anyone can send frames to VideoRenderer (using renderFrame)
 *     only if initialize was called. You have to call deinitialize for
 *     releasing the resources of the bound surface.
 */
public class VideoRenderer {

//#################################################################################################
//region Properties
//#################################################################################################
    private static final String TAG = "VideoRenderer";

    /**
     * Id of surface bound to this video renderer
     */
    private int mSurfaceId = 0;

    /**
     *  Shared RmepLogger instance.
     */
    private RmepLogger mLogger = RmepLogger.INSTANCE;
//endregion

//#################################################################################################
//region Class interface
//#################################################################################################

    /**
     * Deinitialize video renderer and release all resources of the bound surface.
     */
    public void deinitialize() {
        // The surface is looked up again on every call rather than cached, so a surface replaced
        // or removed in the default manager after initialize is seen here; with mSurfaceId still 0
        // the lookup uses id 0.
        final VideoSurface videoSurface = VideoSurfaceManager.getDefaultManager().getVideoSurface(mSurfaceId);
        if (videoSurface != null)
            videoSurface.deinitialize();
        else
            mLogger.e(TAG, "Couldn't deinitialize. There is no surface with id = " + mSurfaceId);
    }

    /**
     * Initialize video renderer with frame of specified size and bind it to the given surface.
     * @param surfaceId ID of surface used for rendering
     * @param width Stream frame width
     * @param height Stream frame height
     * @param useExternalRenderer should be TRUE if external renderer should be used.
     * @return false if there is no surface with the given id, true otherwise
     */
    public boolean initialize(int surfaceId, int width, int height, boolean useExternalRenderer) {
        // A missing surface leaves mSurfaceId unchanged, so a failed initialize keeps the renderer
        // bound to whatever surface it had before.
        final VideoSurface videoSurface = VideoSurfaceManager.getDefaultManager().getVideoSurface(surfaceId);
        if (videoSurface == null){
            mLogger.e(TAG, "Couldn't initialize. There is no surface with id = " + surfaceId);
            return false;
        }
        // The boolean returned by the surface's initialize is ignored; true here only means the
        // surface existed.
        videoSurface.initialize(width, height, useExternalRenderer);
        // The id is stored only after the surface has been initialized, so the later calls always
        // target the last surface that initialize succeeded on.
        mSurfaceId = surfaceId;
        return true;
    }

    /**
     * Render stream frame on the bound surface.
     * Note: method is not thread safe.
     * @param buffer Encoded frame
     * @param bufferSize Frame size
     */
    public void renderFrame(final byte[] buffer, int bufferSize) {
        // If the surface is gone the frame is dropped with only a log entry; callers get no signal
        // apart from statusCode.
        final VideoSurface videoSurface = VideoSurfaceManager.getDefaultManager().getVideoSurface(mSurfaceId);
        if (videoSurface == null) {
            mLogger.e(TAG, "Couldn't renderFrame. There is no surface with id = " + mSurfaceId);
            return;
        }
        videoSurface.renderFrame(buffer, bufferSize);
    }

    public int statusCode() {
        VideoSurface videoSurface = VideoSurfaceManager.getDefaultManager().getVideoSurface(mSurfaceId);
        if (videoSurface == null) {
            mLogger.e(TAG, "Couldn't get statusCode. There is no surface with id = " + mSurfaceId);
            // A missing surface reports STATUS_INVALID_SURFACE rather than throwing, so callers
            // can poll this without checking for the surface first.
            return VideoSurface.STATUS_INVALID_SURFACE;
        }
        return videoSurface.statusCode();
    }

//endregion

}
