/*
 * Checked signal that a connect was cancelled; Session.connect turns it into state 0 rather than
 * an error.
 */
package com.pelvaro.hdx.client.session;

final class ConnectCancelledException extends Exception {
    ConnectCancelledException() {
    }
}
