/*
 * Receiver of keyboard and mouse events that are already in session coordinates, each stamped with
 * a timestamp. NO_OP discards everything and serves as the idle driver, so holders of a driver
 * field can call it without a null check.
 */
package app.input;

public interface InputDriver {
    /**
     * Shared stateless instance; KeyMouseDispatcher installs it whenever dispatching is stopped or
     * the chain is unlinked.
     */
    public static final InputDriver NO_OP = new InputDriver() {
        public void keyboardReleased(long timestamp, int unused, int scanCode, char charValue, int modifiers) {
        }

        public void keyboardPressed(long timestamp, int unused, int scanCode, char charValue, int modifiers) {
        }

        public void keyboardTyped(long timestamp, int scanCode, char charValue, int modifiers) {
        }

        public void mouseWheelMoved(long timestamp, int x, int y, int rotation) {
        }

        public void mouseButtonReleased(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch) {
        }

        public void mouseButtonPressed(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch) {
        }

        public void mouseMotionMoved(long timestamp, int unused, int modifiers, int x, int y, boolean isTouch) {
        }
    };

    void keyboardPressed(long timestamp, int unused, int scanCode, char charValue, int modifiers);

    void keyboardReleased(long timestamp, int unused, int scanCode, char charValue, int modifiers);

    void keyboardTyped(long timestamp, int scanCode, char charValue, int modifiers);

    /**
     * clicks is the click count; KeyMouseDispatcher always passes 1 here, with isTouch false.
     */
    void mouseButtonPressed(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch);

    void mouseButtonReleased(long timestamp, int button, int unused, int clicks, int x, int y, boolean isTouch);

    void mouseMotionMoved(long timestamp, int unused, int modifiers, int x, int y, boolean isTouch);

    void mouseWheelMoved(long timestamp, int x, int y, int rotation);
}
