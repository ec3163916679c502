/*
 * Declares low-level keyboard and mouse callbacks that take a long timestamp followed by integer
 * codes and coordinates. NO_OP is a shared instance whose every method does nothing;
 * KeyMouseDispatcher uses it to drop events while dispatching is stopped or unlinked.
 */
package app.input;

public interface InputDriver {
    /**
     * Stateless, so one instance serves every caller.
     */
    public static final InputDriver NO_OP = new InputDriver() {
        public void keyboardReleased(long j, int i, int i2, char c, int i3) {
        }

        public void keyboardPressed(long j, int i, int i2, char c, int i3) {
        }

        public void keyboardTyped(long j, int i, char c, int i2) {
        }

        public void mouseWheelMoved(long j, int i, int i2, int i3) {
        }

        public void mouseButtonReleased(long j, int i, int i2, int i3, int i4, int i5, boolean z) {
        }

        public void mouseButtonPressed(long j, int i, int i2, int i3, int i4, int i5, boolean z) {
        }

        public void mouseMotionMoved(long j, int i, int i2, int i3, int i4, boolean z) {
        }
    };

    void keyboardPressed(long j, int i, int i2, char c, int i3);

    void keyboardReleased(long j, int i, int i2, char c, int i3);

    void keyboardTyped(long j, int i, char c, int i2);

    void mouseButtonPressed(long j, int i, int i2, int i3, int i4, int i5, boolean z);

    void mouseButtonReleased(long j, int i, int i2, int i3, int i4, int i5, boolean z);

    void mouseMotionMoved(long j, int i, int i2, int i3, int i4, boolean z);

    void mouseWheelMoved(long j, int i, int i2, int i3);
}
