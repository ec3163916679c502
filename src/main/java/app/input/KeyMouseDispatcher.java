/*
 * Turns display-space input events into session-space InputDriver calls run on an event queue.
 * Each public InputEventSink method wraps its work in an EventQueue.Task and enqueues it unless
 * the matching block flag is set; the task later converts coordinates through the view's
 * ViewportInfo and calls whichever driver is active at that moment. The InputChain side controls
 * that driver: addInputDriverFilter builds a wrapper that rescales coordinates to 0..65535 of the
 * session size, startDispatching makes the wrapper active, and stopDispatching or unlinkChain put
 * NO_OP back.
 */
package app.input;

import com.pelvaro.client.hdxcast.HubConnection.HubConnectionFactory;
import com.pelvaro.client.module.vd.mobilevc.ViewportInfo;
import com.pelvaro.hdx.client.gui.ViewportInfoView;

import app.featureflag.FeatureFlagManager;

import eventqueue.EventQueue;

public class KeyMouseDispatcher implements InputChain, InputEventSink {
    /**
     * Volatile because tasks read it on the queue thread while start/stop/unlink swap it from
     * elsewhere. Starts as NO_OP, so events are dropped until startDispatching.
     */
    private volatile InputDriver activeDriver = InputDriver.NO_OP;
    private final EventQueue eventQueue;
    /**
     * Null until addInputDriverFilter runs; startDispatching copies it into activeDriver, so
     * addInputDriverFilter must come first or the active driver becomes null.
     */
    private volatile InputDriver filteredDriver;
    /**
     * While true, dispatchKeyboard drops keyboard tasks before they reach the queue; mouseBlocked
     * does the same for pointer tasks.
     */
    private boolean keyboardBlocked = false;
    private boolean mouseBlocked = false;
    /**
     * Supplies the ViewportInfo for the display-to-viewport conversion in the tasks and the
     * session size for the filter's scaling; it is queried again on every event.
     */
    private final ViewportInfoView sessionView;

    /**
     * Runs on the queue thread with clicks fixed at 1 and isTouch false; coordinates are converted
     * when the task runs, so a viewport change between enqueue and run affects the result.
     */
    private boolean releaseMouseButton(final float x, final float y, final long timestamp, final int button) {
        final int sessionX = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
        final int sessionY = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);
        // Read once into a local so the call uses one driver even if start or stop swaps the field
        // meanwhile.
        final InputDriver driver = activeDriver;
        driver.mouseButtonReleased(timestamp, button, 0, 1, sessionX, sessionY, false);
        return true;
    }

    public KeyMouseDispatcher(EventQueue eventQueue, ViewportInfoView sessionView) {
        this.eventQueue = eventQueue;
        this.sessionView = sessionView;
    }

    private boolean scrollMouseWheel(float x, float y, final float amount, final long timestamp) {
        final int sessionX = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
        final int sessionY = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);
        // The amount is a display length converted to session units and truncated toward zero by
        // the int cast, e.g. a converted 2.7 becomes 2 and -0.4 becomes 0.
        final int n = (int) this.sessionView.getViewportInfo2().convertDisplayLengthToSession(amount);
        InputDriver driver = activeDriver;
        driver.mouseWheelMoved(timestamp, sessionX, sessionY, n);
        return true;
    }

    public boolean mouseMove(final long timestamp, final float x, final float y) {
        dispatchMouse(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.moveMouse(x, y, timestamp);
            }
        });
        // Returns true at once, whether or not the task was queued or later succeeds.
        return true;
    }

    public void mouseWheel(final long timestamp, final float x, final float y, final float amount) {
        // A zero amount is dropped before any task is created.
        if (amount == 0.0f) return;
        dispatchMouse(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.scrollMouseWheel(x, y, amount, timestamp);
            }
        });
    }

    /**
     * Motion events always report 0 for the unused and modifiers arguments.
     */
    private boolean moveMouse(float x, float y, final long timestamp) {
        final int sessionX = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
        final int sessionY = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);
        final InputDriver driver = activeDriver;
        driver.mouseMotionMoved(timestamp, 0, 0, sessionX, sessionY, false);
        return true;
    }

    private boolean scrollTrackball(float x, float y, final long timestamp, float amount) {
        final int sessionX = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
        final int sessionY = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);
        // Only the sign of amount matters: any positive amount becomes -60 and any negative one
        // 60, e.g. 0.3 gives -60 and -5.0 gives 60.
        final int n = (amount > 0.0f ? -60 : 60);
        InputDriver driver = activeDriver;
        driver.mouseWheelMoved(timestamp, sessionX, sessionY, n);
        return true;
    }

    public void trackballMove(final long timestamp, final float x, final float y, final float amount) {
        if (amount == 0.0f) return;
        dispatchMouse(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.scrollTrackball(x, y, timestamp, amount);
            }
        });
    }

    private boolean pressKey(final long timestamp, final int scanCode, final int unicodeChar, final int repeat) {
        // The char cast keeps only the low 16 bits of unicodeChar, so 0x1F600 reaches the driver
        // as 0xF600.
        activeDriver.keyboardPressed(timestamp, 0, scanCode, (char) unicodeChar, repeat);
        return true;
    }

    private boolean typeKey(final long timestamp, final int scanCode, final int unicodeChar, final int repeat) {
        activeDriver.keyboardTyped(timestamp, scanCode, (char) unicodeChar, repeat);
        return true;
    }

    /**
     * keyCode is accepted but not passed on; only the scan code and character reach the driver.
     */
    public void keyDown(final long timestamp, final int scanCode, final int keyCode, final int unicodeChar, final int repeat) {
        dispatchKeyboard(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.pressKey(timestamp, scanCode, unicodeChar, repeat);
            }
        });
    }

    private boolean releaseKey(final long timestamp, final int scanCode, final int unicodeChar, final int repeat) {
        activeDriver.keyboardReleased(timestamp, 0, scanCode, (char) unicodeChar, repeat);
        return true;
    }

    public void keyUp(final long timestamp, final int scanCode, final int keyCode, final int unicodeChar, final int repeat) {
        dispatchKeyboard(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.releaseKey(timestamp, scanCode, unicodeChar, repeat);
            }
        });
    }

    public void keyPress(final long timestamp, final int scanCode, final int unicodeChar, final int repeat) {
        dispatchKeyboard(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.typeKey(timestamp, scanCode, unicodeChar, repeat);
            }
        });
    }

    private boolean pressMouseButton(float x, float y, final long timestamp, final int button) {
        final int sessionX = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(x, ViewportInfo.Axis.HORIZONTAL);
        final int sessionY = this.sessionView.getViewportInfo2().convertDisplayPointToViewport(y, ViewportInfo.Axis.VERTICAL);
        InputDriver driver = activeDriver;
        driver.mouseButtonPressed(timestamp, button, 0, 1, sessionX, sessionY, false);
        return true;
    }

    public boolean mouseDown(final long timestamp, final int deviceId, final float x, final float y, final int button) {
        dispatchMouse(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.pressMouseButton(x, y, timestamp, button);
            }
        });
        return true;
    }

    /**
     * The block check happens at enqueue time; a task already queued still runs after a flag is
     * set.
     */
    private void dispatchKeyboard(EventQueue.Task task) {
        if (!this.keyboardBlocked) {
            this.eventQueue.enqueue(task);
        }
    }

    private void dispatchMouse(EventQueue.Task task) {
        if (!this.mouseBlocked) {
            this.eventQueue.enqueue(task);
        }
    }

    public boolean mouseUp(final long timestamp, final int deviceId, final float x, final float y, final int button) {
        dispatchMouse(new EventQueue.Task() {
            public boolean dispatch() {
                return KeyMouseDispatcher.this.releaseMouseButton(x, y, timestamp, button);
            }
        });
        return true;
    }

    public void startDispatching() {
        this.activeDriver = this.filteredDriver;
    }

    public void stopDispatching() {
        this.activeDriver = InputDriver.NO_OP;
    }

    public void unlinkChain() {
        InputDriver noOp = InputDriver.NO_OP;
        this.activeDriver = noOp;
        // Both drivers are reset so a later startDispatching cannot revive the old chain without
        // a new filter.
        this.filteredDriver = noOp;
    }

    /**
     * Each call replaces the previous filter rather than chaining onto it, and takes effect only
     * at the next startDispatching, because activeDriver keeps the old reference until then.
     */
    public void addInputDriverFilter(final InputDriver inputDriver) {
        this.filteredDriver = new InputDriver() {
            public void keyboardPressed(long timestamp, int unused, int scanCode, char charValue, int modifiers) {
                inputDriver.keyboardPressed(timestamp, unused, scanCode, charValue, modifiers);
            }

            // Keyboard calls pass straight through; only pointer coordinates are rescaled.
            public void keyboardTyped(long timestamp, int scanCode, char charValue, int modifiers) {
                inputDriver.keyboardTyped(timestamp, scanCode, charValue, modifiers);
            }

            public void keyboardReleased(long timestamp, int unused, int scanCode, char charValue, int modifiers) {
                inputDriver.keyboardReleased(timestamp, unused, scanCode, charValue, modifiers);
            }

            public void mouseWheelMoved(long timestamp, int x, int y, int rotation) {
                // Wheel coordinates are rescaled, but rotation passes through unchanged.
                int scaledX = scale(x, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().width());
                int scaledY = scale(y, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().height());
                inputDriver.mouseWheelMoved(timestamp, scaledX, scaledY, rotation);
            }

            public void mouseButtonReleased(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch) {
                inputDriver.mouseButtonReleased(timestamp, button, unused, clicks, scale(x, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().width()), scale(y, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().height()), isTouch);
            }

            public void mouseButtonPressed(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch) {
                inputDriver.mouseButtonPressed(timestamp, button, unused, clicks, scale(x, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().width()), scale(y, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().height()), isTouch);
            }

            // Maps a coordinate within 0..max-1 onto the 0..65535 range.
            private int scale(int size, int max) {
                if (max <= 0) {
                    return 0;
                }
                if (size <= 0) {
                    return 0;
                }
                int last = max - 1;
                if (size >= last) {
                    return 65535;
                }
                // E.g. a session width of 1920 gives last 1919; x 960 maps to 960*65535/1919 =
                // 32784 after integer division, and x 1919 or more maps to 65535. The product fits
                // in an int only while size stays below 32769.
                return (size * 65535) / last;
            }

            public void mouseMotionMoved(long timestamp, int unused, int modifiers, int x, int y, boolean isTouch) {
                int scaledX = scale(x, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().width());
                int scaledY = scale(y, KeyMouseDispatcher.this.sessionView.getViewportInfo2().getSessionSize().height());
                inputDriver.mouseMotionMoved(timestamp, unused, modifiers, scaledX, scaledY, isTouch);
                // The hub receives the unscaled session coordinates, after the driver call, and
                // only while the feature flag is on and a hub connection is active.
                if (FeatureFlagManager.getInstance().isFeatureEnabled("rfandroid_workspace_hub", Boolean.valueOf(true)) && HubConnectionFactory.isActive()) {
                    HubConnectionFactory.getInstance().sendEvent(x, y, 0);
                }
            }
        };
    }
}
