package com.pelvaro.mvpn.exception;

/** A failure reported by the MicroVPN tunnel SDK. */
public class MvpnException extends Exception {
    public MvpnException(String message) {
        super(message);
    }
}
