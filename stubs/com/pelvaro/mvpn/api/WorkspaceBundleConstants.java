package com.pelvaro.mvpn.api;

/** Values the app puts in the bundle that starts the tunnel. */
public final class WorkspaceBundleConstants {
    private WorkspaceBundleConstants() {
    }

    /** OFF tunnels everything, ON only the listed domains, REVERSE all but the listed ones. */
    public enum SplitTunnelMode {
        OFF(0),
        ON(1),
        REVERSE(2);

        private final int value;

        SplitTunnelMode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static SplitTunnelMode fromValue(int value) {
            for (SplitTunnelMode mode : values()) {
                if (mode.value == value) {
                    return mode;
                }
            }
            return OFF;
        }
    }
}
