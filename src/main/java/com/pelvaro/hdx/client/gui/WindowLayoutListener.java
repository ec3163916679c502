/*
 * Handles window size changes for the session layout. It notifies the session coordinator and
 * display monitor and tracks orientation. It records the size and, once the host is finishing,
 * requests it through the sizeRequester. On a qualifying pass it starts the engine launch, then
 * resizes the display view and informs the keyboard handler. The host's pendingOrientation counter
 * is incremented by both pass checks, and a skip-next keyboard flag schedules a re-run 500 ms
 * later. Each pass ends by posting a layout request for the render view.
 */
package com.pelvaro.hdx.client.gui;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;

import app.logging2.Logger2;

class WindowLayoutListener implements SizeListener {
    final SessionLayoutCreator creator;
    final SystemSoftKeyboard.KeyboardFlags flags;
    final ViewportController viewportController;

    WindowLayoutListener(SessionLayoutCreator creator, SystemSoftKeyboard.KeyboardFlags flags, ViewportController controller) {
        this.creator = creator;
        this.flags = flags;
        this.viewportController = controller;
    }

    private void notifyWhenKeyboardReady(final SystemSoftKeyboard.KeyboardFlags flags, final int width, final int height, final int displayWidth, final int displayHeight, final int viewportWidth, final int viewportHeight) {
        if (flags.isSkipNext()) {
            this.onSizeChanged(width, height, displayWidth, displayHeight, viewportWidth, viewportHeight);
        }
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int displayWidth, final int displayHeight, final int viewportWidth, final int viewportHeight) {

        // Zero dimensions are only logged; processing continues.
        isRawWidthOrHeightValid(width, height);

        // Returns before any other work, so a skipped pass updates neither the coordinator, the
        // orientation nor the size.
        if (this.isToBeAddressedUntilScopeAssessed()) {
            return;
        }

        this.creator.host.sessionCoordinator.onConfigChanged(
                creator.host.isFullScreen,
                width,
                height,
                this.creator.host.getResources().getConfiguration());

        creator.host.sessionCoordinator.getDisplayMonitor().refresh();

        int orientation = this.creator.host.getResources().getConfiguration().orientation;
        // Example: after a rotation the configuration orientation differs from the stored one, so
        // the flags become visible and the new value is stored. With an unchanged orientation,
        // visible is set to false.
        this.flags.setVisible(orientation != this.creator.orientation);
        if (this.flags.isVisible()) {
            this.creator.orientation = orientation;
        }

        // skipNext is sampled before keyboardHandler.sizeChanged runs. Comparing it again
        // afterwards shows whether it became set during this pass.
        boolean enabled = this.flags.isSkipNext();
        if (!enabled && width > 0 && height > 0) {
            this.creator.sizeCalculator.update(this.creator.orientation, width, height);
            // EngineLaunchTask sets isFinishing before connecting. Until then, sizes are recorded
            // in the calculator but not requested.
            if (this.creator.host.isFinishing) {
                SessionSizeRequester requester = this.creator.sizeRequester;
                int sServerWidth = this.creator.sizeCalculator.getWidth(this.creator.orientation);
                int sServeHeight = this.creator.sizeCalculator.getHeight(this.creator.orientation);
                boolean fullScreen = this.creator.host.isFullScreen;
                DisplayCanvas canvas = this.creator.host.displayFlags;
                requester.requestSize(sServerWidth, sServeHeight, fullScreen, canvas.getDisplayInfo().getDensity(), this.creator.host.displayFlags.getDisplayInfo().getScale());
            }
        }

        // Completes setup on a pass without display size, or when the pass counter reaches 2
        if (displayWidth == 0 && displayHeight == 0 || this.creator.host.pendingOrientation++ == 2) {
            // The launch runs synchronously here. A qualifying pass after the launch has set
            // isFinishing does not start another one.
            if (!this.creator.host.isFinishing) {
                new EngineLaunchTask(this).run();
            }

            if (ReceiverConfigManager.getSettings().shouldNotifyLayout()) {
                creator.notifyLayoutListeners(this.creator.layout);
            }

            // Applied on every qualifying pass, after any launch and layout listener notification.
            this.creator.host.getWindow().setSoftInputMode(16);
        }

        // Passes with a zero dimension skip the display view resize, but still reach the keyboard
        // handler below.
        if (width > 0 && height > 0) {
            this.viewportController.resizeDisplayView(
                    viewportWidth, viewportHeight, width, height
            );
        }

        this.creator.keyboardHandler.sizeChanged(width, height, displayWidth, displayHeight,
                ISoftKeyboard.StateListener.NO_OP);
        if (!enabled && flags.isSkipNext()) {
            // After 500 ms, onSizeChanged is re-run with the same arguments, but only if skipNext
            // is still set at that point.
            creator.host.uiHandler.postDelayed(
                    () ->
                            notifyWhenKeyboardReady(flags, width, height, displayWidth, displayHeight, viewportWidth, viewportHeight),
                    500L
            );
        }

        this.creator.host.uiHandler.post(
                () -> requestLayoutSafely()
        );
    }

    // Zebra workstations skip the first layout pass
    private boolean isToBeAddressedUntilScopeAssessed() {
        // On matching workstation devices the counter is incremented on every call, and only the
        // call that sees 0 is skipped. Elsewhere && leaves the counter untouched.
        return DeviceEdgeCase.isZebraWorkstation(creator.host.getApplicationContext())
                && this.creator.host.pendingOrientation++ == 0;
    }

    private void isRawWidthOrHeightValid(int width, int height) {
        if (width == 0 || height == 0) {
            Logger2.info("ReceiverViewActivity", "Android delivered zero area window, w=" + width + ",h=" + height);
        }
    }

    private void requestLayoutSafely() {
        this.creator.renderView.requestLayout();
    }
}
