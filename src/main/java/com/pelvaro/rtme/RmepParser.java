/*
 * Parses a stream of text chunks into messages and carries any incomplete tail over between calls.
 * Native code reports each complete message to the delegate and returns the unparsed rest, which
 * is put in front of the next chunk.
 */
package com.pelvaro.rtme;

import android.util.Log;

import androidx.annotation.NonNull;

public class RmepParser {
    private static final String TAG = "RmepParser";

    static {
        try {
            System.loadLibrary("RTMediaEngineSRVNative");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Could not load RTMediaEngineSRVNative library", e);
        }
    }

    private String mRemainingMessage;

    public void parseMessage(@NonNull String message, @NonNull ParserDelegate parserDelegate) {
        if (message == null) {
            throw new IllegalArgumentException("Message is null!");
        }

        String stringToParse = "";
        StringBuilder builder = new StringBuilder();
        if (mRemainingMessage != null) {
            builder.append(mRemainingMessage);
        }
        builder.append(message);
        stringToParse = builder.toString();
        // The returned remainder replaces the old one: if "ab" was left over and "cd" arrives,
        // "abcd" is parsed.
        mRemainingMessage = nativeParseRmepData(stringToParse, parserDelegate);
    }

    private native String nativeParseRmepData(@NonNull String message, @NonNull ParserDelegate parserDelegate);

    public static abstract class ParserDelegate {
        public abstract void onRmepMessageParsed(@NonNull RmepMessage message);

        /**
         * The default failure handling only logs at debug level; subclasses may override it.
         */
        public void onRmepParserFailed(@NonNull String message) {
            Log.d(TAG, message);
        }
    }
}
