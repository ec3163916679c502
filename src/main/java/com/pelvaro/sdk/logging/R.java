package com.pelvaro.sdk.logging;

/**
 * Empty resource class of the logging library.
 *
 */
public final class R {

    private R() {
    }
}
