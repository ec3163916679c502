/*
 * Maps each CasEvents constant to the dotted event-name string it is reported under, and exposes a
 * flag telling whether the device runs Android API level 26 or later.
 */
package com.pelvaro.common.uihdx.constants;

import android.os.Build;

public class Constants {
    /**
     * Evaluated once when the class loads; Build.VERSION_CODES.O is API level 26.
     */
    public static final boolean IS_API_26_OR_LATER = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);

    /**
     * Matches by constant, so the order of cases need not follow the enum. Each of the 20
     * constants has a case, so the empty-string default is reached only by a constant added to the
     * enum without a case here. A null argument throws NullPointerException when the switch
     * evaluates it.
     */
    public static String toEventName(CasEvents casEvent) {
        switch (casEvent) {
            case ACCOUNTS_LOGON:
                return "Account.Logon";
            case SESSION_ICA_FILE_DOWNLOAD:
                return "Session.IcaFileDownload";
            case SESSION_LAUNCH:
                return "Session.Launch";
            case SESSION_TELEMETRY_LAUNCH:
                return "Session.TelemetryLaunch";
            case SESSION_TERMINATION:
                return "Session.Termination";
            case SESSION_FAILURE:
                return "Session.Failure";
            case SESSION_LOGON:
                return "Session.Logon";
            case SESSION_END:
                return "Session.End";
            case APP_START:
                return "App.Start";
            case APP_END:
                return "App.End";
            case FILE_DOWNLOAD:
                return "File.Download";
            case PRINTING:
                return "Printing";
            case DEVICE_ENROLMENT:
                return "Device.Enrolment";
            case NETWORK_INFO_PERIODIC:
                return "Network.Info.Periodic";
            case TRANSPORT_CONNECT:
                return "Transport.Connect";
            // USER_RESPONSE is reported under the EndUser prefix rather than a name built from the
            // constant.
            case USER_RESPONSE:
                return "EndUser.Response";
            case SESSION_MANAGER_LAUNCH:
                return "SessionManager.Launch";
            case SESSION_MANAGER_CONNECT:
                return "SessionManager.Connect";
            case SESSION_MANAGER_CLXMTP:
                return "SessionManager.clxmtp";
            case SESSION_MANAGER_LEASE_RESOLUTION:
                return "SessionManager.LeaseResolution";
            default:
                return "";
        }
    }

    /**
     * Declaration order differs from the switch in toEventName. A new constant needs its own case
     * there, or it maps to an empty string.
     */
    public enum CasEvents {
        ACCOUNTS_LOGON,
        SESSION_ICA_FILE_DOWNLOAD,
        SESSION_LAUNCH,
        SESSION_TELEMETRY_LAUNCH,
        SESSION_LOGON,
        SESSION_END,
        APP_START,
        APP_END,
        FILE_DOWNLOAD,
        PRINTING,
        SESSION_TERMINATION,
        DEVICE_ENROLMENT,
        SESSION_FAILURE,
        NETWORK_INFO_PERIODIC,
        TRANSPORT_CONNECT,
        USER_RESPONSE,
        SESSION_MANAGER_LAUNCH,
        SESSION_MANAGER_CLXMTP,
        SESSION_MANAGER_CONNECT, SESSION_MANAGER_LEASE_RESOLUTION
    }
}
