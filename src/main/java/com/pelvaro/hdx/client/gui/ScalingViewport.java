package com.pelvaro.hdx.client.gui;

import android.graphics.Rect;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.util.FlagSet;

import geometry.CursorPosition;
import geometry.Rect2;

/**
 * Keeps a viewport over scaled content inside a session area. Every public change goes through
 * finishUpdate, which notifies the listener and clears the dirty flags and pointer.
 */
public class ScalingViewport implements ViewportController, ViewportTarget {

    private int dirtyFlags = 0;
    private final Rect2 contentSize = new Rect2();
    private final Rect2 visibleSize = new Rect2();
    private final CursorPosition pointer = new CursorPosition(-1, -1);

    private final int scaleFactor;
    private final ViewportListener listener;
    private final int padding, maxZoomBase;

    private final Rect viewportRect = new Rect();

    private float scale = Float.POSITIVE_INFINITY;
    /**
     * Starts at infinity, so it casts to Integer.MAX_VALUE until the first setViewportBounds sets
     * a real value.
     */
    private int zoomLevel = (int) scale;

    private int focusX, focusY;
    /**
     * A batch turns off pointer tracking and focus capture until batchEnd.
     */
    private boolean autoFit = true;

    private ScalingViewport(ViewportListener listener, int maxZoom, int padding, int scaleFactor) {
        this.listener = (listener == null? NO_OP_LISTENER : listener);
        this.maxZoomBase = maxZoom;
        this.padding = padding;
        this.scaleFactor = scaleFactor;
    }

    @Override
    public void batchStart() {
        this.autoFit = false;
    }

    @Override
    public void batchEnd() {
        this.autoFit = true;
    }

    @Override
    public boolean moveBy(int dx, int dy) {
        return finishUpdate(ViewportHelper.panViewport(dx, dy, this));
    }

    @Override
    public void sync() {
    }

    @Override
    public Rect2 getDesktopSize() {
        return contentSize;
    }

    @Override
    public int getDisplayOrientation() {
        return zoomLevel;
    }

    @Override
    public int mapPosition(int positionInVirtual) {
        return scaleFactor * positionInVirtual;
    }

    public static ViewportController create(ViewportListener listener, int maxZoom, int virtualInset, int scaleFactor) {
        return new ScalingViewport(listener, maxZoom, virtualInset, scaleFactor);
    }

    // Sets the size and position of the displayed content and refits the viewport to it.
    @Override
    public boolean resizeDisplayView(int x, int y, int w, int h) {
        if (contentSize.getWidth() != w || contentSize.getHeight() != h
                || contentSize.getX() != x || contentSize.getY() != y) {
            // the content size or position changed
            this.dirtyFlags = 4;

            contentSize.setWidth(w);
            contentSize.setHeight(h);
            contentSize.setX(x);
            contentSize.setY(y);
        }

        // Before the first setup the viewport is empty, so there is nothing to resize.
        if (viewportRect.width() > 0) {
            float factor = scale;
            // The content size is converted into viewport units at the current scale.
            int boundedWidth = (int) (w / factor);
            int boundedHeight = (int) (h / factor);

            ViewportHelper.setViewportSize(boundedWidth, boundedHeight, (autoFit ? zoomedViewport : this));
        }

        return finishUpdate(dirtyFlags != 0);
    }

    /**
     * Sets the position and size of the host session.
     */
    @Override
    public boolean resizeSession(int hostX, int hostY, int sessionWidth, int sessionHeight, boolean changeOrientation) {
        // an empty viewport means this is the first setup
        boolean firstSetup = viewportRect.width() == 0;
        visibleSize.setX(hostX);
        visibleSize.setY(hostY);
        visibleSize.setWidth(sessionWidth);
        visibleSize.setHeight(sessionHeight);
        boolean fitted = ViewportHelper.fitWidth(changeOrientation, this);
        return finishUpdate(fitted || firstSetup);
    }

    /**
     * Scrolls the given rectangular region into the device's viewport.
     * The source rectangle can be either bigger or smaller than the viewport.
     *
     * @return true if the viewport changed.
     */
    @Override
    public boolean moveToShow(int left, int top, int right, int bottom, boolean padded, boolean zoomToFit) {
        // The focus is recorded only outside a batch; it is cleared again before returning.
        if (this.autoFit) {
            this.focusX = (left + right) / 2;
            this.focusY = (top + bottom) / 2;
        }

        if (padded) {
            // Padding is clamped at the content edges instead of going negative or past
            // visibleSize.
            if (left < padding) {
                left = 0;
            } else {
                left -= padding;
            }
            if (top < padding) {
                top = 0;
            } else {
                top -= padding;
            }
            if (visibleSize.getWidth() - right < padding) {
                right = visibleSize.getWidth();
            } else {
                right += padding;
            }
            if (visibleSize.getHeight() - bottom < padding) {
                bottom = visibleSize.getHeight();
            } else {
                bottom += padding;
            }
        }
        ViewportTarget target = (this.autoFit? zoomedViewport : this);
        boolean result = (zoomToFit?
                ViewportHelper.zoomToRect(left, top, right, bottom, target) :
                ViewportHelper.scrollIntoView(left, top, right, bottom, target));

        // When nothing moved, the same bounds are written again so the pointer is still brought
        // inside the viewport.
        if (result == false && this.autoFit) {
            // re-apply the current viewport through the pointer-tracking delegate
            zoomedViewport.setViewportBounds(viewportRect.left, viewportRect.top, viewportRect.right, viewportRect.bottom);
        }
        this.focusX = this.focusY = 0;

        return finishUpdate(dirtyFlags != 0);
    }

    /**
     * Scrolls the viewport to the given absolute position.
     * The viewport's size will not change -- only top-left location.
     *
     * @return true if the viewport changed.
     */
    @Override
    public boolean moveTo(int left, int top) {
        return finishUpdate(ViewportHelper.scrollBy(left, top, this));
    }

    /**
     * Changes the zoom level of the viewport. When zooming in, the level is
     * capped at the maximum zoom.
     *
     * @param nominalScale  The requested new zoom level.
     * @param focalX        The focus's X position. (-1 = center)
     * @param focalY        The focus's Y position. (-1 = center)
     * @return true if the viewport changed.
     */
    @Override
    public boolean zoomTo(int nominalScale, int focalX, int focalY) {
        return finishUpdate(ViewportHelper.zoomAt(nominalScale, focalX, focalY, this));
    }

    @Override
    public int getDisplayIndex() {
        return this.mapPosition(maxZoomBase);
    }

    @Override
    public Rect2 getSessionSize() {
        return visibleSize;
    }

    @Override
    public Rect getViewport() {
        return viewportRect;
    }

    /**
     * Sets the coordinates of the viewport and updates the scale and
     * zoom level derived from them.
     */
    @Override
    public void setViewportBounds(int x1, int y1, int x2, int y2) {
        Rect r = this.viewportRect;
        r.left = x1;
        r.top = y1;
        r.right = x2;
        r.bottom = y2;

        this.dirtyFlags = FlagSet.FlagUtils.withFlag(this.dirtyFlags, 2, true);

        this. scale = ViewportInfoFactory.computeScaleFactor(this);
        int newZoom = (int) (this.scale * this.scaleFactor);
        if (newZoom != zoomLevel) {
            zoomLevel = newZoom;
            this.dirtyFlags = FlagSet.FlagUtils.withFlag(this.dirtyFlags, 1, true);
        }
    }

    /**
     * Before writing bounds, checks whether the pointer would fall outside them. If so, it moves
     * the pointer to the focus point, or to the content centre when there is no focus.
     */
    private final ViewportTarget zoomedViewport = new ViewportHelper.ViewportDelegate(this) {
        @Override
        public void setViewportBounds(int x1, int y1, int x2, int y2) {
            // the pointer is only repositioned when the listener allows it
            if (!listener.canUpdate(pointer)) {
                wrapped.setViewportBounds(x1, y1, x2, y2);
                return;
            }
            int rx = pointer.getX();
            int ry = pointer.getY();
            // The pointer is converted to viewport coordinates with the old scale and left edge,
            // before the bounds change; the results are rounded.
            int vx = (int) ((rx / scale + .5) + viewportRect.left);
            int vy = (int) ((ry / scale + .5) + viewportRect.top);
            boolean px = (vx < x1 || vx > x2);
            boolean py = (vy < y1 || vy > y2);
            wrapped.setViewportBounds(x1, y1, x2, y2);
            // convert the viewport coords back to zoomed screen coordinates
            if ((px || py) && (focusX > 0 && focusY > 0)) {
                // the pointer fell outside the new viewport: use the focus point instead
                rx = (int) ((focusX - viewportRect.left) * scale + .5);
                ry = (int) ((focusY - viewportRect.top) * scale + .5);
            } else {
                rx = (px ? contentSize.getWidth() / 2 : (int) ((vx - viewportRect.left) * scale + .5));
                ry = (py ? contentSize.getHeight() / 2 : (int) ((vy - viewportRect.top) * scale + .5));
            }
            pointer.set(rx, ry);
        }

        @Override
        public int getDisplayOrientation() {
            return wrapped.getDisplayOrientation();
        }

        @Override
        public Rect getViewport() {
            return wrapped.getViewport();
        }
    };

    /**
     * Finishes the current zooming/panning operation, notifies the
     * listener if something changed and resets the pending state.
     */
    private boolean finishUpdate(boolean changed) {
        if (changed) {
            listener.onViewportChanged(ViewportInfoFactory.createViewportInfo(dirtyFlags, this), pointer);
        }
        dirtyFlags = 0;
        // After each update the pointer is reset to (-1, -1) for the next operation.
        pointer.set(-1, -1);

        return changed;
    }

    /**
     * Used when no listener is given; refusing canUpdate keeps the pointer unchanged.
     */
    private static final ViewportListener NO_OP_LISTENER = new ViewportListener() {

        @Override
        public boolean canUpdate(CursorPosition cp) {
            return false;
        }

        @Override
        public void onViewportChanged(ViewportInfo viewportinfo, CursorPosition cp) {
            // no listener was set. do nothing
        }
    };

    public static interface ViewportListener {

        boolean canUpdate(CursorPosition cp);
        public void onViewportChanged(ViewportInfo info, CursorPosition pointerPosition);

    }

}
