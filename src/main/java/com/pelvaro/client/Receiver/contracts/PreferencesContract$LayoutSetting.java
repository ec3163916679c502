package com.pelvaro.client.Receiver.contracts;

/**
 * Placement of the device in the screen layout.
 */
public enum PreferencesContract$LayoutSetting {
        /**
         * Auto detect screen layout
         */
        LAYOUT_AUTO,
        /**
         * Use device layout at the right
         */
        LAYOUT_DEVICE_AT_RIGHT,
        /**
         * Use device layout at the left
         */
        LAYOUT_DEVICE_AT_LEFT
    }
