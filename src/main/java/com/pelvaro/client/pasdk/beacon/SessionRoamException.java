package com.pelvaro.client.pasdk.beacon;

/**
 * A beacon-driven launch that cannot go ahead (no downloader, a download already pending, no
 * store or no resource).
 */
class SessionRoamException extends Exception {
    SessionRoamException(String message) {
        super(message);
    }
}
