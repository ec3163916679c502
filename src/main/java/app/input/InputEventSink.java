package app.input;

import com.pelvaro.hdx.client.LogHelper;

public interface InputEventSink {

    /**
     * Base class that forwards every event to a delegate unchanged. Subclasses override only the
     * events they need to intercept and keep passing the rest through.
     */
    public static abstract class ForwardingEventSink implements InputEventSink {
        private final InputEventSink delegate;

        protected ForwardingEventSink(InputEventSink inputEventSink) {
            // The delegate is fixed at construction; a null delegate would surface only when the
            // first event arrives.
            this.delegate = inputEventSink;
        }

        public boolean mouseDown(long j, int i, float f, float f2, int i2) {
            return this.delegate.mouseDown(j, i, f, f2, i2);
        }

        public void keyDown(long j, int i, int i2, int i3, int i4) {
            this.delegate.keyDown(j, i, i2, i3, i4);
        }

        public void keyUp(long j, int i, int i2, int i3, int i4) {
            this.delegate.keyUp(j, i, i2, i3, i4);
        }

        public void keyPress(long j, int i, int i2, int i3) {
            this.delegate.keyPress(j, i, i2, i3);
        }

        public boolean mouseUp(long j, int i, float f, float f2, int i2) {
            return this.delegate.mouseUp(j, i, f, f2, i2);
        }

        public boolean mouseMove(long j, float f, float f2) {
            return this.delegate.mouseMove(j, f, f2);
        }

        public void trackballMove(long j, float f, float f2, float f3) {
            this.delegate.trackballMove(j, f, f2, f3);
        }

        public void mouseWheel(long j, float f, float f2, float f3) {
            this.delegate.mouseWheel(j, f, f2, f3);
        }
    }

    public static final class InputEventSinkLogger {
        public static InputEventSink wrapWithLogging(final InputEventSink inputEventSink, final LogHelper.Logger logger2) {
            // With a null logger the sink is returned as is. Otherwise each event logs its
            // arguments and is then forwarded, so the log line always comes before any effect of
            // the call.
            return logger2 != null ? new InputEventSink() {
                public void keyDown(long j, int i, int i2, int i3, int i4) {
                    // Logs the raw arguments in order: timestamp, scan code, key code, character
                    // code and repeat count, matching the keyDown parameter order.
                    logger2.log("keyDown(" + j + ", " + i + ", " + i2 + ", " + i3 + ", " + i4 + ")");
                    inputEventSink.keyDown(j, i, i2, i3, i4);
                }

                public void keyPress(long j, int i, int i2, int i3) {
                    logger2.log("keyPress(" + j + ", " + i + ", " + i2 + ", " + i3 + ")");
                    inputEventSink.keyPress(j, i, i2, i3);
                }

                public void keyUp(long j, int i, int i2, int i3, int i4) {
                    logger2.log("keyUp(" + j + ", " + i + ", " + i2 + ", " + i3 + ", " + i4 + ")");
                    inputEventSink.keyUp(j, i, i2, i3, i4);
                }

                public boolean mouseDown(long j, int i, float f, float f2, int i2) {
                    logger2.log("mouseDown(" + j + ", " + i + ", " + f + ", " + f2 + ", " + i2 + ")");
                    // Return values of the mouse methods are passed through unchanged, so the
                    // wrapper never alters whether an event was reported handled.
                    return inputEventSink.mouseDown(j, i, f, f2, i2);
                }

                public boolean mouseUp(long j, int i, float f, float f2, int i2) {
                    logger2.log("mouseUp(" + j + ", " + i + ", " + f + ", " + f2 + ", " + i2 + ")");
                    return inputEventSink.mouseUp(j, i, f, f2, i2);
                }

                public boolean mouseMove(long j, float f, float f2) {
                    // Logged names differ from the method names, using the older event names such
                    // as mouseMoved and trackballMoved.
                    logger2.log("mouseMoved(" + j + ", " + f + ", " + f2 + ")");
                    return inputEventSink.mouseMove(j, f, f2);
                }

                public void trackballMove(long j, float f, float f2, float f3) {
                    logger2.log("trackballMoved(" + j + ", " + f + ", " + f2 + ", " + f3 + ")");
                    inputEventSink.trackballMove(j, f, f2, f3);
                }

                public void mouseWheel(long j, float f, float f2, float f3) {
                    logger2.log("mouseWheelMoved(" + j + ", " + f + ", " + f2 + ", " + f3 + ")");
                    inputEventSink.mouseWheel(j, f, f2, f3);
                }
            } : inputEventSink;
        }
    }

    void keyDown(long j, int i, int i2, int i3, int i4);

    void keyPress(long j, int i, int i2, int i3);

    void keyUp(long j, int i, int i2, int i3, int i4);

    boolean mouseDown(long j, int i, float f, float f2, int i2);

    boolean mouseMove(long j, float f, float f2);

    boolean mouseUp(long j, int i, float f, float f2, int i2);

    void mouseWheel(long j, float f, float f2, float f3);

    void trackballMove(long j, float f, float f2, float f3);
}
