/*
 * Holds device default settings as plain integers: a flags word, receiver control, scroll mode,
 * device and app orientation, a viewport origin with zoom, server and client viewport rectangles,
 * keyboard settings, and supported orientations. Every field starts at 0. Each field has one
 * getter and one setter that return or store the value unchanged, with no validation, range check
 * or synchronization, so an instance shared between threads needs outside locking. No value or bit
 * is interpreted inside the class, so any meaning comes from the code that fills and reads it.
 */
package com.pelvaro.client.module.vd.mobilevc;

public class DeviceDefaults {
    /**
     * A whole flag word. The setter replaces it outright rather than merging bits with the old
     * value.
     */
    private int m_deviceDefaultsFlags = 0;
    private int m_receiverControl = 0;
    private int m_scrollMode = 0;
    /**
     * Device and app orientation are kept apart, so each can be set independently.
     */
    private int m_deviceOrientation = 0;
    private int m_appOrientation = 0;
    private int m_orientationFlags = 0;
    /**
     * Viewport origin, viewport flags and zoom factor form one group, separate from both
     * rectangles below.
     */
    private int m_viewportOriginX = 0;
    private int m_viewportOriginY = 0;
    private int m_viewportFlags = 0;
    private int m_zoomFactor = 0;
    /**
     * The server-side rectangle as X, Y, width and height. Nothing keeps it consistent with the
     * client rectangle.
     */
    private int m_serverViewportX = 0;
    private int m_serverViewportY = 0;
    private int m_serverViewportWidth = 0;
    private int m_serverViewportHeight = 0;
    /**
     * The client-side rectangle, with the same four parts as the server one. Zero width or height
     * is not rejected.
     */
    private int m_clientViewportX = 0;
    private int m_clientViewportY = 0;
    private int m_clientViewportWidth = 0;
    private int m_clientViewportHeight = 0;
    /**
     * Keyboard type, flags, auto-caps and return-key values, stored as given.
     */
    private int m_keyboardType = 0;
    private int m_keyboardFlags = 0;
    private int m_keyboardAutoCaps = 0;
    private int m_keyboardReturnKey = 0;
    /**
     * A separate value from the current orientation fields. The class does not check either
     * against it.
     */
    private int m_supportedOrientations = 0;

    public int getAppOrientation() {
        return m_appOrientation;
    }

    public int getClientViewportHeight() {
        return m_clientViewportHeight;
    }

    public int getClientViewportWidth() {
        return m_clientViewportWidth;
    }

    public int getClientViewportX() {
        return m_clientViewportX;
    }

    public int getClientViewportY() {
        return m_clientViewportY;
    }

    public int getDeviceDefaultsFlags() {
        return m_deviceDefaultsFlags;
    }

    public int getDeviceOrientation() {
        return m_deviceOrientation;
    }

    public int getKeyboardAutoCaps() {
        return m_keyboardAutoCaps;
    }

    public int getKeyboardFlags() {
        return m_keyboardFlags;
    }

    public int getKeyboardReturnKey() {
        return m_keyboardReturnKey;
    }

    public int getKeyboardType() {
        return m_keyboardType;
    }

    public int getOrientationFlags() {
        return m_orientationFlags;
    }

    public int getReceiverControl() {
        return m_receiverControl;
    }

    public int getScrollMode() {
        return m_scrollMode;
    }

    public int getServerViewportHeight() {
        return m_serverViewportHeight;
    }

    public int getServerViewportWidth() {
        return m_serverViewportWidth;
    }

    public int getServerViewportX() {
        return m_serverViewportX;
    }

    public int getServerViewportY() {
        return m_serverViewportY;
    }

    public int getSupportedOrientations() {
        return m_supportedOrientations;
    }

    public int getViewportFlags() {
        return m_viewportFlags;
    }

    public int getViewportOriginX() {
        return m_viewportOriginX;
    }

    public int getViewportOriginY() {
        return m_viewportOriginY;
    }

    public int getZoomFactor() {
        return m_zoomFactor;
    }

    public void setAppOrientation(int appOrientation) {
        m_appOrientation = appOrientation;
    }

    public void setClientViewportHeight(int clientViewportHeight) {
        m_clientViewportHeight = clientViewportHeight;
    }

    public void setClientViewportWidth(int clientViewportWidth) {
        m_clientViewportWidth = clientViewportWidth;
    }

    public void setClientViewportX(int clientViewportX) {
        m_clientViewportX = clientViewportX;
    }

    public void setClientViewportY(int clientViewportY) {
        m_clientViewportY = clientViewportY;
    }

    /**
     * Overwrites all flags at once. To change one bit, read the old word, combine it with the new
     * bit, and pass the result here.
     */
    public void setDeviceDefaultsFlags(int flags) {
        m_deviceDefaultsFlags = flags;

    }

    public void setDeviceOrientation(int deviceOrientation) {
        m_deviceOrientation = deviceOrientation;
    }

    public void setKeyboardAutoCaps(int keyboardAutoCaps) {
        m_keyboardAutoCaps = keyboardAutoCaps;
    }

    public void setKeyboardFlags(int keyboardFlags) {
        m_keyboardFlags = keyboardFlags;
    }

    public void setKeyboardReturnKey(int keyboardReturnKey) {
        m_keyboardReturnKey = keyboardReturnKey;
    }

    public void setKeyboardType(int keyboardType) {
        m_keyboardType = keyboardType;
    }

    public void setOrientationFlags(int orientationFlags) {
        m_orientationFlags = orientationFlags;
    }

    public void setReceiverControl(int receiverControl) {
        m_receiverControl = receiverControl;
    }

    /**
     * Any int is accepted, including negative values.
     */
    public void setScrollMode(int mode) {
        m_scrollMode = mode;

    }

    public void setServerViewportHeight(int serverViewportHeight) {
        m_serverViewportHeight = serverViewportHeight;
    }

    public void setServerViewportWidth(int serverViewportWidth) {
        m_serverViewportWidth = serverViewportWidth;
    }

    public void setServerViewportX(int serverViewportX) {
        m_serverViewportX = serverViewportX;
    }

    public void setServerViewportY(int serverViewportY) {
        m_serverViewportY = serverViewportY;
    }

    public void setSupportedOrientations(int supportedOrientations) {
        m_supportedOrientations = supportedOrientations;
    }

    public void setViewportFlags(int viewportFlags) {
        m_viewportFlags = viewportFlags;
    }

    public void setViewportOriginX(int viewportOriginX) {
        m_viewportOriginX = viewportOriginX;
    }

    public void setViewportOriginY(int viewportOriginY) {
        m_viewportOriginY = viewportOriginY;
    }

    public void setZoomFactor(int zoomFactor) {
        m_zoomFactor = zoomFactor;
    }
}
