package com.pelvaro.client.Receiver.contracts;

/**
 * Screen orientation mode for the session layout.
 */
public enum PreferencesContract$OrientationSetting
    {
        /**
         * Auto detect orientation
         */
        ORIENTATION_AUTO,
        /**
         * Set up a landscape layout
         */
        ORIENTATION_LANDSCAPE,
        /**
         * Set up a portrait layout
         */
        ORIENTATION_PORTRAIT
    }
