/*
 * Computes viewport rectangles for panning, zooming, resizing and scrolling a desktop image inside
 * a session area, then applies each one through a ViewportTarget's setViewportBounds. Movement
 * limits come from the session size, reduced through DexHelper whenever DexHelper.isDexActive() is
 * true. The zoom level is read from getDisplayOrientation and capped at getDisplayIndex, and
 * mapPosition scales a desktop length before it is divided by a zoom. Combined moves (zoom then
 * pan, pan then zoom, fit then zoom) chain two helpers through anonymous ViewportDelegate
 * subclasses. These answer getViewport and getDisplayOrientation from a staged snapshot, so the
 * second step works from the first step's rectangle before the real target is written.
 */
package com.pelvaro.hdx.client.gui;

import android.graphics.Rect;

import app.dex.DexHelper;
import app.logging2.DisplayScreenManager;
import geometry.Rect2;

/**
 * Every helper below reads sizes and zoom through the provider methods and writes the viewport
 * through setViewportBounds.
 */
public interface ViewportTarget extends ViewportProvider {

    /**
     * Left or top may be negative, because zoomAt and setViewportSize centre an image wider than
     * the session.
     */
    void setViewportBounds(int left, int top, int right, int bottom);

    public class ViewportHelper {

        /**
         * Returns the smaller magnitude, e.g. (-3, 5) gives 3; zoomToRect uses it to cap a
         * computed zoom at the maximum zoom.
         */
        private static int smallerAbs(int first, int second) {
            if (first < 0) {
                first = -first;
            }
            if (second < 0) {
                second = -second;
            }

            return first < second ? first : second;
        }

        /**
         * Shifts the viewport by (dx, dy) without letting it leave the session bounds, and returns
         * true only when the left or top edge actually moved.
         */
        public static boolean panViewport(int dx, int dy, final ViewportTarget target) {
            if (dx == 0 && dy == 0) {
                return false;
            }
            // The limits are the session size, trimmed by DexHelper when it is active, so panning
            // stops at the same edges zoomAt and setViewportSize clamp to.
            final Rect2 rect = target.getSessionSize();
            boolean dexActive = DexHelper.isDexActive();
            int podpController = rect.getWidth();
            if (dexActive) {
                podpController = DexHelper.subtractWidth(podpController);
            }
            int podpDet = rect.getHeight();
            if (dexActive) {
                podpDet = DexHelper.adjustHeight(podpDet);
            }
            Rect viewport = target.getViewport();
            int desktopWidth = viewport.width();
            int desktopHeight = viewport.height();
            int desktopLeft = viewport.left;
            int desktopRight = viewport.right;
            int desktopTop = viewport.top;
            int desktopBottom = viewport.bottom;

            int targetLeft = desktopLeft, targetRight = desktopRight;
            // A viewport at least as wide as the session is never panned horizontally, so only dy
            // can have an effect then.
            if (desktopWidth < podpController) {
                if (dx > 0) {
                    if (desktopRight < podpController) {
                        targetLeft = desktopLeft + dx;
                        targetRight = desktopRight += dx;
                        // Overshoot is clamped by pinning the right edge, e.g. limit 1000,
                        // viewport 200..600 and dx 500 gives 600..1000 instead of 700..1100.
                        if (targetRight > podpController) {
                            targetRight = podpController;
                            targetLeft = podpController - desktopWidth;
                        }
                    }
                } else if (dx < 0 && desktopLeft > 0) {
                    targetLeft = desktopLeft + dx;
                    targetRight = desktopRight += dx;
                    // Pinning to 0 keeps the width: viewport 100..500 with dx -300 becomes 0..400.
                    if (targetLeft < 0) {
                        targetLeft = 0;
                        targetRight = desktopWidth;
                    }
                }
            }
            int targetTop = desktopTop, targetBottom = desktopBottom;
            // The same rule as the horizontal axis, applied to height and dy.
            if (desktopHeight < podpDet) {
                if (dy > 0) {
                    if (desktopBottom < podpDet) {
                        targetTop = desktopTop + dy;
                        targetBottom = desktopBottom += dy;
                        if (targetBottom > podpDet) {
                            targetBottom = podpDet;
                            targetTop = podpDet - desktopHeight;
                        }
                    }
                } else if (dy < 0 && desktopTop > 0) {
                    targetTop = desktopTop + dy;
                    targetBottom = desktopBottom += dy;
                    if (targetTop < 0) {
                        targetTop = 0;
                        targetBottom = desktopHeight;
                    }
                }
            }
            // Both edges of an axis move together, so comparing left and top is enough to detect
            // any change.
            if (targetLeft != desktopLeft || targetTop != desktopTop) {
                target.setViewportBounds(targetLeft, targetTop, targetRight, targetBottom);
                return true;
            }
            return false;

        }

        /**
         * Zooms so the given rectangle fills the view, then centres it; the returned flag is the
         * result of whichever helper ends up writing.
         */
        public static boolean zoomToRect(int left, int top, int right, int bottom, final ViewportTarget target) {
            Rect2 rect = target.getDesktopSize();
            final int desktopWidth = rect.getWidth();
            final int desktopHeight = rect.getHeight();
            int width = right - left;
            int height = bottom - top;

            // The axis that limits the fit sets the zoom: if the desktop is not wider in aspect
            // than the rectangle, zoom is mapPosition(desktopWidth)/width, otherwise the height
            // version, capped at getDisplayIndex. A zero or negative size uses Integer.MAX_VALUE,
            // so the cap wins.
            int zoom = !((float) desktopWidth / (float) desktopHeight > (float) width / (float) height) ? smallerAbs(target.getDisplayIndex(),
                    width > 0 ? target.mapPosition(desktopWidth) / width : 0x7fffffff) : smallerAbs(target.getDisplayIndex(),
                    height > 0 ? target.mapPosition(desktopHeight) / height : 0x7fffffff);
            // If no zoom change is needed, the rectangle is centred by panning alone.
            if (zoom == target.getDisplayOrientation()) {
                Rect viewport = target.getViewport();
                // Moves the viewport centre onto the rectangle centre, e.g. rectangle 400..600 and
                // viewport 0..400 give dx (1000 - 400) / 2 = 300.
                return panViewport((left + right - (viewport.left + viewport.right)) / 2, (top + bottom - (viewport.top + viewport.bottom)) / 2,
                        target);
            } else {
                final int rectLeft = left;
                final int rectTop = top;
                final int rectRight = right;
                final int rectBottom = bottom;
                // Focus -1 on both axes makes zoomAt keep the viewport centre fixed; the delegate
                // then re-centres on the rectangle before anything reaches the target.
                return zoomAt(zoom, -1, -1, new ViewportDelegate(target) {

                    private int savedZoom;

                    private Rect savedViewport;

                    {
                        // The snapshot is the target's own viewport object, which is what lets
                        // setViewportBounds recognise its first call.
                        savedViewport = wrapped.getViewport();
                        savedZoom = wrapped.getDisplayOrientation();
                    }

                    @Override
                    public void setViewportBounds(int newLeft, int newTop, int newRight, int newBottom) {
                        // True only while savedViewport is still the construction snapshot; once
                        // it is replaced by a new Rect, the nested pan's write falls through to
                        // the wrapped target.
                        if (getViewport() == wrapped.getViewport()) {
                            int offsetX = (rectLeft + rectRight - (newLeft + newRight)) / 2;
                            int offsetY = (rectTop + rectBottom - (newTop + newBottom)) / 2;
                            if (offsetX != 0 || offsetY != 0) {
                                // Inverse of zoomAt's width formula, so panViewport sees the zoom
                                // that belongs to the new rectangle.
                                savedZoom = mapPosition(desktopWidth) / (newRight - newLeft);
                                savedViewport = new Rect(newLeft, newTop, newRight, newBottom);
                                // The zoomed bounds are staged as the viewport and panned towards
                                // the rectangle; if the pan cannot move, the zoomed bounds are
                                // applied unpanned.
                                if (!ViewportHelper.panViewport(offsetX, offsetY, this)) {
                                    wrapped.setViewportBounds(newLeft, newTop, newRight, newBottom);
                                }
                                return;
                            }
                        }
                        // Zero offsets or later calls pass the rectangle through unchanged.
                        wrapped.setViewportBounds(newLeft, newTop, newRight, newBottom);
                    }

                    @Override
                    public int getDisplayOrientation() {
                        return savedZoom;
                    }

                    @Override
                    public Rect getViewport() {
                        return savedViewport;
                    }

                });
            }
        }

        /**
         * Pans the minimum distance that brings the region into view, e.g. viewport 100..500 and
         * region 450..550 give dx 50.
         */
        public static boolean scrollIntoView(int left, int top, int right, int bottom, final ViewportTarget target) {
            Rect rect = target.getViewport();
            int viewLeft = rect.left;
            int viewRight = rect.right;
            int viewTop = rect.top;
            int viewBottom = rect.bottom;
            int width = right - left;
            int dx;
            int dy = 0;
            int zoom = 0;
            // a region larger than the viewport gets centred, otherwise the viewport shifts just enough
            if (width > viewRight - viewLeft) {
                dx = (left + right - (viewLeft + viewRight)) >> 1;
                // Only a region too wide for the viewport produces a zoom, derived like
                // zoomToRect's but uncapped; integer division can still make it 0, which disables
                // zooming.
                zoom = target.mapPosition(target.getDesktopSize().getWidth()) / width;
            } else if (right > viewRight) {
                dx = right - viewRight;
            } else if (left >= viewLeft) {
                dx = 0;
            } else {
                dx = left - viewLeft;
            }
            if (bottom - top > viewBottom - viewTop) {
                dy = (top + bottom - (viewTop + viewBottom)) >> 1;
            } else if (bottom > viewBottom) {
                dy = bottom - viewBottom;
            } else if (top < viewTop) {
                // A region already inside the viewport vertically leaves dy at 0.
                dy = top - viewTop;
            }
            ViewportTarget panTarget = target;
            // With a zoom, the pan result is staged in a delegate that then zooms about the
            // desktop's horizontal centre and top row.
            if (zoom != 0) {
                final int zoomVal = zoom;
                final ViewportTarget base = target;
                panTarget = new ViewportDelegate(panTarget) {
                    private int savedZoom;

                    private Rect savedViewport;

                    {
                        savedViewport = base.getViewport();
                        savedZoom = base.getDisplayOrientation();
                    }

                    @Override
                    public void setViewportBounds(int newLeft, int newTop, int newRight, int newBottom) {
                        // First call only: the snapshot is replaced, so the nested zoomAt write
                        // goes straight to the base target.
                        if (getViewport() == base.getViewport()) {
                            savedZoom = mapPosition(getDesktopSize().getWidth()) / (newRight - newLeft);
                            savedViewport = new Rect(newLeft, newTop, newRight, newBottom);
                            Rect2 desktopRect = base.getDesktopSize();
                            int zoomTarget = zoomVal;
                            int centerX = desktopRect.getWidth() / 2;
                            // If zoomAt declines, for instance because the zoom already matches,
                            // the panned rectangle is applied as is.
                            if (!ViewportHelper.zoomAt(zoomTarget, centerX, 0, this)) {
                                base.setViewportBounds(newLeft, newTop, newRight, newBottom);
                            }
                        } else {
                            base.setViewportBounds(newLeft, newTop, newRight, newBottom);
                        }
                    }

                    @Override
                    public int getDisplayOrientation() {
                        return savedZoom;
                    }

                    @Override
                    public Rect getViewport() {
                        return savedViewport;
                    }

                };
            }
            // When dx and dy are both 0, panViewport returns false at once, so the delegate is
            // never invoked and no zoom happens.
            return panViewport(dx, dy, panTarget);
        }

        /**
         * Treats (x, y) as the wanted top-left corner and pans by the difference, e.g. left 100
         * and x 300 pan by 200.
         */
        public static boolean scrollBy(int x, int y, ViewportTarget target) {
            Rect rect = target.getViewport();
            x -= rect.left;
            return panViewport(x, y - rect.top, target);
        }

        /**
         * Changes the zoom while keeping the focus point fixed on screen; focus -1 means centre
         * and -2 or less means the far edge. Zooming in is capped at getDisplayIndex, but zooming
         * out has no lower cap.
         */
        public static boolean zoomAt(int zoom, int focusX, int focusY, ViewportTarget target) {
            int currentZoom = target.getDisplayOrientation();
            int maxZoom = target.getDisplayIndex();
            if (zoom == currentZoom) {
                return false;
            }
            // Returns false when already at the maximum, so callers can tell nothing changed.
            if (zoom > currentZoom) {
                if (currentZoom == maxZoom) {
                    return false;
                }
                if (zoom > maxZoom) {
                    zoom = maxZoom;
                }
            }
            Rect2 sessionRect = target.getSessionSize();
            boolean dexActive = DexHelper.isDexActive();
            int sessionWidth = sessionRect.getWidth();
            if (dexActive) {
                sessionWidth = DexHelper.subtractWidth(sessionWidth);
            }
            int sessionHeight = sessionRect.getHeight();
            if (dexActive) {
                sessionHeight = DexHelper.adjustHeight(sessionHeight);
            }
            int offsetX = sessionRect.getX();
            // The X offset is adjusted through DexHelper only when DisplayScreenManager reports
            // mode 2.
            if (dexActive && DisplayScreenManager.getMode() == 2) {
                offsetX = DexHelper.addWidth(offsetX);
            }
            int offsetY = sessionRect.getY();
            // Zero-size areas would break the aspect-ratio divisions below, so these cases return
            // false without touching the viewport.
            if (sessionWidth <= 0 || sessionHeight <= 0) {

                return false;
            }
            Rect2 desktopRect = target.getDesktopSize();
            int desktopWidth = desktopRect.getWidth();
            int desktopHeight = desktopRect.getHeight();
            if (desktopWidth <= 0 || desktopHeight <= 0) {
                return false;
            }
            float desktopAspectRatio = (float) desktopWidth / (float) desktopHeight;
            float sessionAspectRatio = (float) sessionWidth / (float) sessionHeight;
            int zoomedWidth;
            int zoomedHeight = 0;
            // A zoom of 0 or less leaves both zoomed sizes 0, which forces the fit-whole-desktop
            // branches below.
            if (zoom > 0) {
                zoomedWidth = target.mapPosition(desktopWidth) / zoom;

                zoomedHeight = target.mapPosition(desktopHeight) / zoom;
            } else {
                zoomedWidth = 0;
            }
            // This branch is used when the zoomed image fits the session on at least one axis;
            // otherwise the whole desktop is fitted.
            if (zoom >= 1 && (zoomedWidth <= sessionWidth || zoomedHeight <= sessionHeight)) {
                Rect viewport = target.getViewport();
                int desktopLeft = viewport.left;
                int desktopTop = viewport.top;
                if (focusX <= -2) {
                    focusX = desktopWidth;
                } else if (focusX == -1) {
                    focusX = desktopWidth / 2;
                }
                int desktopX = target.mapPosition(focusX);
                // Keeps the focus fixed: left 0, mapped focus 1200, zoom 2 to 4 gives 0 + 600 -
                // 300 = 300.
                int zoomedX = desktopLeft + desktopX / currentZoom - desktopX / zoom;
                int desktopY = target.mapPosition(focusY <= -2 ? desktopHeight : focusY == -1 ? desktopHeight / 2 : focusY);
                int zoomedY = desktopTop + desktopY / currentZoom - desktopY / zoom;

                // Negative origins are clamped to 0 before the aspect-specific clamping below.
                if (zoomedX < 0) {
                    zoomedX = 0;
                }
                if (zoomedY < 0) {
                    zoomedY = 0;
                }
                int right = zoomedX + zoomedWidth;
                int bottom = zoomedY + zoomedHeight;
                int finalX = zoomedX;
                int finalRight = right;
                int finalY = zoomedY;
                int finalBottom = bottom;

                if (desktopAspectRatio > sessionAspectRatio) {
                    if (zoomedWidth > sessionWidth) {
                        // Too wide for the session: centred, so finalX is negative and the image
                        // overhangs both sides equally.
                        finalX = (sessionWidth - zoomedWidth) / 2;
                        finalRight = finalX + zoomedWidth;
                    } else {

                        if (right > sessionWidth) {
                            finalX = sessionWidth - zoomedWidth;
                            finalRight = sessionWidth;
                        } else {
                            finalRight = right;
                        }
                    }
                    if (bottom <= sessionHeight) {
                        finalY = zoomedY;
                        finalBottom = bottom;
                    } else {
                        finalY = sessionHeight - zoomedHeight;
                        finalBottom = sessionHeight;
                    }
                } else if (desktopAspectRatio < sessionAspectRatio) {
                    if (zoomedHeight > sessionHeight) {
                        // Too tall for the session: pinned to the top rather than centred.
                        finalY = 0;
                        finalBottom = zoomedHeight;
                    } else {

                        if (bottom > sessionHeight) {
                            finalY = sessionHeight - zoomedHeight;
                            finalBottom = sessionHeight;
                        } else {
                            finalBottom = bottom;
                        }
                    }
                    if (right > sessionWidth) {
                        finalX = sessionWidth - zoomedWidth;
                        finalRight = sessionWidth;
                    } else {
                        finalRight = right;
                    }
                } else {

                    // Equal aspect ratios: only the right and bottom overshoot is pulled back
                    // inside the session.
                    if (right > sessionWidth) {
                        finalX = sessionWidth - zoomedWidth;
                        finalRight = sessionWidth;
                    } else {
                        finalRight = right;
                    }
                    if (bottom <= sessionHeight) {
                        finalY = zoomedY;
                        finalBottom = bottom;
                    } else {
                        finalY = sessionHeight - zoomedHeight;
                        finalBottom = sessionHeight;
                    }
                }
                // Session offsets turn the session-relative rectangle into the target's
                // coordinates.
                target.setViewportBounds(finalX + offsetX, finalY + offsetY, finalRight + offsetX, finalBottom + offsetY);
                return true;
            } else if (desktopAspectRatio > sessionAspectRatio) {
                // fit the desktop to the session height and centre it horizontally
                int scaledWidth = desktopWidth * sessionHeight / desktopHeight;
                // Example: desktop 1600x900 in session 1000x1000 gives scaledWidth 1777, left -388
                // and right 1389.
                int left = (sessionWidth - scaledWidth) / 2;
                int right = scaledWidth + left;
                int top = 0;
                int bottom = sessionHeight;

                target.setViewportBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
                return true;
            }

            // fit the desktop to the session width
            int left = 0;
            int right = sessionWidth;
            int top = 0;
            // Example: desktop 900x1600 in session 1000x1000 gives bottom 1777, overflowing below.
            int bottom = desktopHeight * sessionWidth / desktopWidth;

            target.setViewportBounds(left + offsetX, top + offsetY, right + offsetX, bottom + offsetY);
            return true;
        }

        /**
         * Resizes the viewport around its current position and returns false if the size is
         * unchanged.
         */
        public static boolean setViewportSize(int width, int height, ViewportTarget target) {
            boolean dexActive = DexHelper.isDexActive();
            Rect2 rect = target.getSessionSize();
            int podpController = rect.getWidth();
            if (dexActive) {
                podpController = DexHelper.subtractWidth(podpController);
            }
            int podpDet = rect.getHeight();
            if (dexActive) {
                podpDet = DexHelper.adjustHeight(podpDet);
            }

            Rect viewport = target.getViewport();

            if (width == viewport.width() && height == viewport.height()) {
                return false;
            }
            int left = viewport.left;
            int top = viewport.top;
            int right;
            int bottom;
            // Larger than the session on both axes: zoom 0 makes zoomAt fit the whole desktop.
            if (width > podpController && height > podpDet) {
                return zoomAt(0, 0, 0, target);

            }

            if (dexActive) {
                if (DisplayScreenManager.getMode() != 2) {
                    // Outside mode 2, the left edge is pushed left by the amount the width exceeds
                    // the session bound.
                    left -= width - podpController;
                }
                // When the height exceeds the session bound, the bottom is set to the height
                // itself rather than top + height.
                target.setViewportBounds(left, top, left + width, height <= podpDet ? top + height : height);

                return true;
            }

            if (width > podpController) {
                left = (podpController - width) / 2;
                right = width + left;

            } else {
                // Keeps the old centre, e.g. viewport 100..500 resized to 200 gives 200..400, then
                // the result is clamped into 0..limit.
                left += (viewport.width() - width) / 2;
                right = left + width;
                if (left < 0) {
                    left = 0;
                    right = width;
                } else if (right > podpController) {
                    left = podpController - width;
                    right = podpController;
                }
            }
            // Too tall: starts at 0 and overhangs below; otherwise the top is kept and only bottom
            // overshoot is pulled back.
            if (height > podpDet) {
                top = 0;
                bottom = height;
            } else {
                bottom = top + height;
                if (bottom > podpDet) {
                    top = podpDet - height;
                    bottom = podpDet;
                }
            }

            target.setViewportBounds(left, top, right, bottom);
            return true;
        }

        /**
         * Forwards desktop size, session size, maximum zoom and mapPosition to the wrapped target;
         * subclasses supply a staged viewport, zoom and setViewportBounds.
         */
        protected static abstract class ViewportDelegate implements ViewportTarget {

            /**
             * The real target that ends up receiving the rectangle.
             */
            final ViewportTarget wrapped;

            ViewportDelegate(ViewportTarget target) {
                this.wrapped = target;
            }

            @Override
            public Rect2 getDesktopSize() {
                return wrapped.getDesktopSize();
            }

            @Override
            public Rect2 getSessionSize() {
                return wrapped.getSessionSize();
            }

            @Override
            public int getDisplayIndex() {
                return wrapped.getDisplayIndex();
            }

            @Override
            public int mapPosition(int i) {
                return wrapped.mapPosition(i);
            }

        }

        /**
         * Fits the whole desktop, then zooms back to the current zoom about the desktop centre; on
         * first setup it uses mapPosition(1), or 0 when zeroZoom is set.
         */
        public static boolean fitWidth(boolean zeroZoom, final ViewportTarget target) {
            // A zero-width viewport marks a target that has never been laid out.
            boolean firstSetup = target.getViewport().width() == 0;
            int desiredZoom = 0;
            if (!firstSetup) {
                desiredZoom = target.getDisplayOrientation();
            } else {
                if (!zeroZoom) {
                    desiredZoom = target.mapPosition(1);
                } else {
                    desiredZoom = 0;
                }
            }

            final int fitZoom = desiredZoom;
            // If the current zoom is already 0, zoomAt returns at once and nothing is written.
            zoomAt(0, 0, 0, new ViewportDelegate(target) {

                private int savedZoom;

                private Rect savedViewport;

                {
                    savedViewport = target.getViewport();
                    savedZoom = target.getDisplayOrientation();
                }

                @Override
                public void setViewportBounds(int left, int top, int right, int bottom) {
                    savedZoom = mapPosition(getDesktopSize().getWidth()) / (right - left);
                    // Writes straight through once the snapshot is replaced, or when the fitted
                    // zoom already reaches the wanted zoom.
                    if (getViewport() != target.getViewport() || savedZoom >= fitZoom) {
                        target.setViewportBounds(left, top, right, bottom);
                        return;
                    }
                    savedViewport = new Rect(left, top, right, bottom);
                    Rect2 desktopRect = target.getDesktopSize();
                    int zoomTarget = fitZoom;
                    int centerX = desktopRect.getWidth() / 2;
                    int centerY = desktopRect.getHeight() / 2;
                    // This nested write reaches the real target because savedViewport no longer
                    // matches.
                    zoomAt(zoomTarget, centerX, centerY, this);
                }

                @Override
                public int getDisplayOrientation() {
                    return savedZoom;
                }

                @Override
                public Rect getViewport() {
                    return savedViewport;
                }
            });

            // The result reflects only whether this was a first setup, not whether the viewport
            // changed.
            return !firstSetup;
        }
    }

}
