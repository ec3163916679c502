/*
 * Holds one NOTIFY message as its id, JSON payload and wire text. The public constructor builds
 * the text from an id and payload. parseString instead hands the text to native code, which
 * reports the parsed id and payload back through onParsedMessage before the constructor stores the
 * text.
 */
package com.pelvaro.rtme;

import android.util.Log;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public class RmepMessage {
    private static final String TAG = "RmepMessage";
    private static boolean mLoadLibrary = false;

    static {
        try {
            System.loadLibrary("RTMediaEngineSRVNative");
            mLoadLibrary = true;
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Could not load RTMediaEngineSRVNative library", e);
        }
    }

    private final String mMessage;
    private String mMsgId;
    private JSONObject mPayload;

    public RmepMessage(@NonNull String msgId, @NonNull JSONObject payload) {
        mMsgId = msgId;
        mPayload = payload;
        // PayloadSize is the payload JSON length plus 2, so a 15-character payload gives
        // PayloadSize:17; the body ends with one CRLF.
        mMessage = "NOTIFY MsgId:" + msgId +
                " PayloadSize:" + (payload.toString().length() + 2) +
                " ContentType:application/json" + "\r\n" + payload.toString() + "\r\n";
    }

    // Called from native code
    private void onParsedMessage(@NonNull String msgid, @NonNull String payloadJSON) {
        // Runs during nativeTryParse. If the payload JSON is invalid, the error is logged, the id
        // stays set and mPayload is not assigned.
        try {
            mMsgId = msgid;
            mPayload = new JSONObject(payloadJSON);
        } catch (JSONException e) {
            RmepLogger.INSTANCE.e(TAG, "Couldn't parse RMEP paylaod JSON (" + payloadJSON + ")");
        }
    }

    public static RmepMessage parseString(@NonNull String message) {
        return new RmepMessage(message);
    }

    public String msgId() {
        return mMsgId;
    }

    @NonNull
    public JSONObject payload() {
        return mPayload;
    }

    @NonNull
    @Override
    public String toString() {
        return mMessage;
    }

    private RmepMessage(@NonNull String message) {
        // Fails fast when the native library did not load, because nativeTryParse could not run.
        if (mLoadLibrary == false) {
            throw new RuntimeException("Could not load RTMediaEngineSRVNative library");
        }

        // A rejected string aborts construction, so parseString never returns a half-parsed
        // message.
        if (!nativeTryParse(message)) {
            throw new IllegalArgumentException("Could not parse message [" + message + "]");
        }

        mMessage = message;
    }

    private native boolean nativeTryParse(@NonNull String message);
}
