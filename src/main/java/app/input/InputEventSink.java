/*
 * Receiver of raw display-space input: key events carry a scan code, key code and character,
 * pointer events carry float coordinates. ForwardingEventSink passes each call unchanged to a
 * fixed delegate so that subclasses override only the events they alter, and InputEventSinkLogger
 * wraps a sink to log each call with its arguments before forwarding it. The mouse button and move
 * methods return a boolean that both helpers pass back from the delegate untouched;
 * KeyMouseDispatcher implements this interface and returns true from all three.
 */
package app.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputEventSink {

    /**
     * Abstract only to force a subclass; every method already forwards, so a subclass that
     * overrides nothing behaves exactly like its delegate.
     */
    public static abstract class ForwardingEventSink implements InputEventSink {
        /**
         * Final, so a subclass cannot redirect events to another sink after construction.
         */
        private final InputEventSink delegate;

        protected ForwardingEventSink(InputEventSink inputEventSink) {
            this.delegate = inputEventSink;
        }

        public boolean mouseDown(long timestamp, int deviceId, float x, float y, int button) {
            return this.delegate.mouseDown(timestamp, deviceId, x, y, button);
        }

        public void keyDown(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat) {
            this.delegate.keyDown(timestamp, scanCode, keyCode, unicodeChar, repeat);
        }

        public void keyUp(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat) {
            this.delegate.keyUp(timestamp, scanCode, keyCode, unicodeChar, repeat);
        }

        public void keyPress(long timestamp, int scanCode, int unicodeChar, int repeat) {
            this.delegate.keyPress(timestamp, scanCode, unicodeChar, repeat);
        }

        public boolean mouseUp(long timestamp, int deviceId, float x, float y, int button) {
            return this.delegate.mouseUp(timestamp, deviceId, x, y, button);
        }

        public boolean mouseMove(long timestamp, float x, float y) {
            return this.delegate.mouseMove(timestamp, x, y);
        }

        public void trackballMove(long timestamp, float x, float y, float amount) {
            this.delegate.trackballMove(timestamp, x, y, amount);
        }

        public void mouseWheel(long timestamp, float x, float y, float amount) {
            this.delegate.mouseWheel(timestamp, x, y, amount);
        }
    }

    public static final class InputEventSinkLogger {
        /**
         * With a null logger the sink itself is returned, so callers can wrap unconditionally
         * instead of checking the logger at every event.
         */
        public static InputEventSink wrapWithLogging(final InputEventSink inputEventSink, final LogHelper.Logger logger) {
            return logger != null ? new InputEventSink() {
                public void keyDown(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat) {
                    // Logs the raw arguments in order: timestamp, scan code, key code, character
                    // code and repeat count, matching the keyDown parameter order.
                    logger.log("keyDown(" + timestamp + ", " + scanCode + ", " + keyCode + ", " + unicodeChar + ", " + repeat + ")");
                    inputEventSink.keyDown(timestamp, scanCode, keyCode, unicodeChar, repeat);
                }

                public void keyPress(long timestamp, int scanCode, int unicodeChar, int repeat) {
                    // keyPress carries no key code, so its log line has one field fewer than
                    // keyDown and keyUp.
                    logger.log("keyPress(" + timestamp + ", " + scanCode + ", " + unicodeChar + ", " + repeat + ")");
                    inputEventSink.keyPress(timestamp, scanCode, unicodeChar, repeat);
                }

                public void keyUp(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat) {
                    logger.log("keyUp(" + timestamp + ", " + scanCode + ", " + keyCode + ", " + unicodeChar + ", " + repeat + ")");
                    inputEventSink.keyUp(timestamp, scanCode, keyCode, unicodeChar, repeat);
                }

                public boolean mouseDown(long timestamp, int deviceId, float x, float y, int button) {
                    logger.log("mouseDown(" + timestamp + ", " + deviceId + ", " + x + ", " + y + ", " + button + ")");
                    // The delegate's result is returned after logging, so wrapping leaves what
                    // callers see unchanged.
                    return inputEventSink.mouseDown(timestamp, deviceId, x, y, button);
                }

                public boolean mouseUp(long timestamp, int deviceId, float x, float y, int button) {
                    logger.log("mouseUp(" + timestamp + ", " + deviceId + ", " + x + ", " + y + ", " + button + ")");
                    return inputEventSink.mouseUp(timestamp, deviceId, x, y, button);
                }

                public boolean mouseMove(long timestamp, float x, float y) {
                    // The label is mouseMoved rather than the method name; trackballMove and
                    // mouseWheel are logged as trackballMoved and mouseWheelMoved, which matters
                    // when searching logs.
                    logger.log("mouseMoved(" + timestamp + ", " + x + ", " + y + ")");
                    return inputEventSink.mouseMove(timestamp, x, y);
                }

                public void trackballMove(long timestamp, float x, float y, float amount) {
                    logger.log("trackballMoved(" + timestamp + ", " + x + ", " + y + ", " + amount + ")");
                    inputEventSink.trackballMove(timestamp, x, y, amount);
                }

                public void mouseWheel(long timestamp, float x, float y, float amount) {
                    logger.log("mouseWheelMoved(" + timestamp + ", " + x + ", " + y + ", " + amount + ")");
                    inputEventSink.mouseWheel(timestamp, x, y, amount);
                }
            } : inputEventSink;
        }
    }

    void keyDown(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat);

    void keyPress(long timestamp, int scanCode, int unicodeChar, int repeat);

    void keyUp(long timestamp, int scanCode, int keyCode, int unicodeChar, int repeat);

    /**
     * Argument order is timestamp, deviceId, x, y, button; x and y are display-space floats that
     * the dispatcher converts later.
     */
    boolean mouseDown(long timestamp, int deviceId, float x, float y, int button);

    boolean mouseMove(long timestamp, float x, float y);

    boolean mouseUp(long timestamp, int deviceId, float x, float y, int button);

    void mouseWheel(long timestamp, float x, float y, float amount);

    void trackballMove(long timestamp, float x, float y, float amount);
}
