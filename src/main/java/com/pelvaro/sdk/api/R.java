package com.pelvaro.sdk.api;

public final class R {
    private R() {
    }
}
