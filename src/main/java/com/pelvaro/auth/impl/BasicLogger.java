/*
 * Sends each message to the Android debug log, using the prefix given at construction as the tag;
 * a null prefix is rejected at once.
 */
package com.pelvaro.auth.impl;

import android.util.Log;

import java.util.Objects;

import app.auth2.MessageSink;

public class BasicLogger implements MessageSink {

    private final String prefix;

    public BasicLogger(final String prefix) {
        Objects.requireNonNull(prefix, "BasicLogger prefix");
        this.prefix = prefix;
    }

    @Override
    public void log(final String msg) {
        Log.d(prefix, msg);
    }
}
