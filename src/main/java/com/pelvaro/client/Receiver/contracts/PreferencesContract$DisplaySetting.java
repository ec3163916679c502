package com.pelvaro.client.Receiver.contracts;

/**
 * How the session resolution is chosen.
 */
public enum PreferencesContract$DisplaySetting
    {
        /**
         * Match the client's DPI
         */
        MATCH_CLIENT_DPI,
        /**
         * Use the resolution from the server
         */
        RESOLUTION_FROM_SERVER,
        /**
         * Auto configure resolution to fit the display screen
         */
        RESOLUTION_FIT_TO_SCREEN,
        /**
         * Has no description of its own.
         */
        RESOLUTION_0_5_X,
        /**
         * Resolution for Metro apps
         */
        RESOLUTION_FOR_METRO_APPS
    }
