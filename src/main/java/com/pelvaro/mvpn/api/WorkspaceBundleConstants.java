package com.pelvaro.mvpn.api;

/**
 * Values carried in the bundle that hands the tunnel configuration to the micro-VPN.
 */
public final class WorkspaceBundleConstants {
    private WorkspaceBundleConstants() {
    }

    /** Split tunnelling as an int in the bundle's "splitTunnelMode"; an unknown value is OFF. */
    public enum SplitTunnelMode {
        OFF(0), ON(1), REVERSE(2);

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
