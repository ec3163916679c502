package com.pelvaro.mvpn.api;

/**
 * Part of the MicroVPN SDK stand-in (see MicroVPNSDK): the status codes that startTunnel reports
 * to the caller's Messenger as Message.what.
 */
public enum ResponseStatusCode {
    START_TUNNEL_SUCCESS,
    START_TUNNEL_FAILED,
    TUNNEL_ALREADY_RUNNING,
    SESSION_EXPIRED,
    FOUND_LEGACY_MODE,
    FOUND_NON_WEBSSO_MODE,
    FOUND_NON_MANAGED_APP,
    NO_NETWORK_CONNECTION;

    public int getId() {
        return ordinal();
    }

    /** The code with this id, or null for an unknown one. */
    public static ResponseStatusCode fromId(int id) {
        return id >= 0 && id < values().length ? values()[id] : null;
    }
}
