package com.pelvaro.sdk.googleanalytics;

/**
 * R class
 */
public final class R {
    private R() {
    }//block instantiation
}
