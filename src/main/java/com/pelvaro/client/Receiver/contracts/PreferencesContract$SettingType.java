package com.pelvaro.client.Receiver.contracts;

/**
 * Keys for individual preferences. Names keep their mixed casing, so avoid renaming them if they
 * are matched by their string name.
 */
public enum PreferencesContract$SettingType {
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
