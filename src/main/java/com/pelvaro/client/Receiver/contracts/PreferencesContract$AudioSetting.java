package com.pelvaro.client.Receiver.contracts;

/**
 * Audio levels, ordered from most restrictive to least restrictive.
 */
public enum PreferencesContract$AudioSetting {
        /**
         * Disable all Audio playback and recording
         */
        AUDIO_DISABLED,
        /**
         * Enable Audio playback only
         */
        AUDIO_ENABLE_PLAYBACK_ONLY,
        /**
         * Enable both Audio playback and recording
         */
        AUDIO_ENABLE_ALL,
    }
