package com.pelvaro.client.Receiver.contracts;

/**
 * Levels of local SD card sharing with sessions, including asking each time.
 */
public enum PreferencesContract$SDCardSetting {
        /**
         * Do not share local SD card with sessions
         */
        SDCARD_ACCESS_LEVEL_NONE,
        /**
         * Allow read only access to SD card
         */
        SDCARD_ACCESS_LEVEL_READONLY,
        /**
         * Allow full access to SD card
         */
        SDCARD_ACCESS_LEVEL_FULL,
        /**
         * Ask each time a session tries to use the local SD card
         */
        SDCARD_ACCESS_LEVEL_ASK_EACH_TIME
    }
