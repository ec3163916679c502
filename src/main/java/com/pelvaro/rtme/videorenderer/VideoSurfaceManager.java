package com.pelvaro.rtme.videorenderer;

/**
 * Base class for video surface managers.
 */
public abstract class VideoSurfaceManager {

    /**
     * Set either by the first constructed manager or explicitly; stays null until one of those
     * happens, and VideoRenderer calls on it would then fail with NullPointerException.
     */
    private static VideoSurfaceManager sDefaultManager;
    private static Object sOnceLock = new Object();

    /**
     * Default constructor. If there is no default manager yet, set this one as default.
     */
    public VideoSurfaceManager() {
        // The check and the set happen under one lock, so when managers are built concurrently
        // only the first becomes default.
        synchronized(sOnceLock){
            if (sDefaultManager == null)
                setDefaultManager(this);
        }
    }

    /**
     * Default video surface manager.
     *
     * @return default video surface manager
     */
    public static VideoSurfaceManager getDefaultManager() {
        // Read without the lock, so a thread may briefly see an older manager after
        // setDefaultManager.
        return sDefaultManager;
    }

    /**
     * Make surface manager default
     */
    public static void setDefaultManager(VideoSurfaceManager videoSurfaceManager) {
        synchronized(sOnceLock) {
            // Replaces any existing default, unlike the constructor which keeps the first one.
            sDefaultManager = videoSurfaceManager;
        }
    }

    /**
     * Returns video surface for given identifier.
     *
     * @param identifier the surfaces identifier
     * @return video surface
     */
    public abstract VideoSurface getVideoSurface(int identifier);
}
