package com.pelvaro.client.Receiver.contracts;

/**
 * Types shared by the Preferences screens, presenters and use cases.
 */
public interface PreferencesContract {
    /**
     * Audio levels, ordered from most restrictive to least restrictive.
     */
    enum AudioSetting {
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

    /**
     * Boolean default value as an enum constant.
     */
    enum DefaultBoolean
        {
            /**
             * Default boolean true
             */
            True,
            /**
             * Default Boolean False
             */
            False
        }

    /**
     * How the session resolution is chosen.
     */
    enum DisplaySetting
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

    /**
     * Launch source preference. Each fallback variant tries its first source, then the second.
     */
    enum LaunchPreferenceSetting{

            /**
             * Use the server launch preference.
             */
            LP_SERVER_PREFERENCE,

            /**
             * Use Lease Files, falling back to ICA files.
             */
            LP_LEASE_FALLBACK_TO_ICA,

            /**
             * Use Lease Files only.
             */
            LP_LEASE_ONLY,

            /**
             * Use ICA files, falling back to Lease Files.
             */
            LP_ICA_FALLBACK_TO_LEASE,

            /**
             * Use ICA files only.
             */
            LP_ICA_ONLY,

        }

    /**
     * Placement of the device in the screen layout.
     */
    enum LayoutSetting {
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

    /**
     * Screen orientation mode for the session layout.
     */
    enum OrientationSetting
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

    /**
     * Levels of local SD card sharing with sessions, including asking each time.
     */
    enum SDCardSetting {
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

    /**
     * TLS version modes for the SSL SDK.
     */
    enum SSLSdkSetting {
            SSLSDK_TLSV_DEFAULT,
            SSLSDK_TLSV_TLS11,
            SSLSDK_TLSV_TLS12,
            SSLSDK_TLSV_NETSCALER_COMPATIBILITY_MODE
        }

    /**
     * Keys for individual preferences. Names keep their mixed casing, so avoid renaming them if they
     * are matched by their string name.
     */
    enum SettingType {
            DisplaySetting,
            LayoutSetting,
            OrientationSetting,
            AudioSetting,
            SSLSdkSetting,
            SDCardSetting,
            ClipboardSetting,
            IMESetting,
            KeyboardSyncSetting,
            PredTextSetting,
            EDTSetting,
            UserEDTSetting,
            EDTStackParameters,
            tcpConnectDelaySetting,
            udpConnectDelaySetting,
            tcpReConnectDelaySetting,
            udpReConnectDelaySetting,
            parallelConnect,
            KeepDisplayOn,
            AskBeforeExiting,
            ShowExtendedKeyboard,
            ExtendedKeyboardMap,
            RsaSoftTokenGloballyEnabledSetting,
            StrictCertificateValidation,
            AllowLegacyStoreAccess,
            WorkspaceHubSetting,
            UsageStats,
            RTMEAccess,
            AutoUsbRedirection,
            DisableChannelMonitoringWarnings,
            OFFLINE,
            TELEMETRY_LAUNCH_FEASIBLE,
            LAUNCH_PREFERENCE,
            clientName,
            clientNameSetting,
            inactivityTimeoutSetting,
        }
}
