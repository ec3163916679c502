/*
 * Source of viewport, desktop and session geometry for a display, with a factory that packs these
 * into a ViewportInfo along with a scale factor.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import geometry.Rect2;

interface ViewportProvider {
    /**
     * @return host GUI viewport dimensions
     */
    Rect getViewport();


    /**
     * Maps the given value to another position value.
     */
    int mapPosition(int value);

    /**
     * Returns the desktop image size
     *  @return Image rect
     */
    public Rect2 getDesktopSize();

    /**
     * Returns the session image size
     *  @return Image rect
     */
    public Rect2 getSessionSize();

    public int getDisplayOrientation();

    public int getDisplayIndex();

    public static class ViewportInfoFactory {
        public static ViewportInfo createViewportInfo(int displayIndex, ViewportProvider viewportProvider) {
            Rect viewport = viewportProvider.getViewport();
            Rect2 desktopSize = viewportProvider.getDesktopSize();
            Rect2 sessionSize = viewportProvider.getSessionSize();

            // The display index comes from the argument, not from getDisplayIndex. The session
            // rect supplies position as well as size, while the desktop rect supplies only size.
            return new ViewportInfo(displayIndex,
                    viewport.left, viewport.top, viewport.right, viewport.bottom,
                    desktopSize.getWidth(), desktopSize.getHeight(),
                    sessionSize.getX(), sessionSize.getY(),
                    sessionSize.getWidth(), sessionSize.getHeight(),
                    computeScaleFactor(viewportProvider));
        }

        static float computeScaleFactor(ViewportProvider viewportProvider) {
            int displayWidth = viewportProvider.getDesktopSize().getWidth();
            int viewportWidth = viewportProvider.getViewport().width();
            // Desktop width over viewport width, so 1920 over 960 gives 2.0. Because this is float
            // division, a zero-width viewport yields infinity or NaN instead of throwing.
            return (float)displayWidth/(float)viewportWidth;
        }
    }
}
