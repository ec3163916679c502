/*
 * Remembers the viewport last asked for through moveToShow and puts it back after the soft
 * keyboard hides. resizeSession and sync replace the remembered rectangle with FULL_VIEWPORT.
 * createKeyboardAwareListener wraps an input sink. A tap inside the remembered area, made while
 * the keyboard is not UP, starts a batch and registers a hidden-keyboard callback, which ends the
 * batch and moves back.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;

import app.input.InputEventSink;

public class ViewportInputTracker extends ViewportController.ViewportControllers.ViewportControllerDelegate {
    private static final ViewportInfo.ImmutableRect FULL_VIEWPORT = new ViewportInfo.ImmutableRect(-1, 0, -1, 0);
    /** The viewport last requested through moveToShow */
    private ViewportInfo.ImmutableRect viewportRect = FULL_VIEWPORT;

    protected ViewportInputTracker(ViewportController controller) {
        super(controller);
    }

    @Override
    public boolean moveToShow(int left, int top, int viewportWidth, int viewportHeight, boolean immediate, boolean shouldResize) {
        this.viewportRect = new ViewportInfo.ImmutableRect(left, top, viewportWidth, viewportHeight);
        return super.moveToShow(left, top, viewportWidth, viewportHeight, immediate, shouldResize);
    }

    @Override
    public boolean resizeSession(int newShadowWidth, int newShadowHeight, int maxDisplayWidth, int maxDisplayHeight, boolean ignoreOveride) {
        this.viewportRect = FULL_VIEWPORT;
        return super.resizeSession(newShadowWidth, newShadowHeight, maxDisplayWidth, maxDisplayHeight, ignoreOveride);
    }

    @Override
    public void sync() {
        this.viewportRect = FULL_VIEWPORT;
    }

    /**
     * The returned sink forwards every event to listener; mouseDown only adds the keyboard check
     * before forwarding.
     */
    public InputEventSink createKeyboardAwareListener(InputEventSink listener, final ViewportInfoView viewportInfoView, final ISoftKeyboard softKeyboard) {
        return new InputEventSink.ForwardingEventSink(listener) {
            private void restoreViewport(ISoftKeyboard.State state) {
                batchEnd();

                // Passes the stored rect's right and bottom as the width and height arguments,
                // moving immediately and without resizing.
                target.moveToShow(viewportRect.left,
                        viewportRect.top,
                        viewportRect.right,
                        viewportRect.bottom,
                        true,
                        false);
            }

            @Override
            public boolean mouseDown(long when, int event, float x, float y, int id) {
                float leftF = viewportInfoView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
                float topF = viewportInfoView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);

                // The tap is converted to viewport coordinates and tested against the stored rect,
                // edges included.
                if (leftF >= viewportRect.left && leftF <= viewportRect.right && topF >= viewportRect.top && topF <= viewportRect.bottom &&
                        softKeyboard.getState() != ISoftKeyboard.State.UP) {
                    batchStart();
                    softKeyboard.addWhenHidden(((state) -> restoreViewport(state)));
                }

                return super.mouseDown(when, event, x, y, id);
            }
        };
    }
}
