package com.pelvaro.mvpn.messaging;

/**
 * What the tunnel tells the app that started it, beside the answer to the start itself.
 */
public enum MessageType {
    SESSION_EXPIRY
}
