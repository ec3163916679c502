/*
 * Holds one immutable snapshot of the local proxy's state and turns it into JSON and back, so it
 * can be kept through ExtJsonObject. CREATOR parses what toJSONObject writes, and the two use the
 * same six keys, so a field added to one must be added to the other.
 */
package com.pelvaro.sdk.appcore.model;

import com.pelvaro.sdk.apputils.model.ExtJsonObject;

import org.json.JSONException;
import org.json.JSONObject;

import lombok.Builder;
import lombok.Getter;

/**
 * A snapshot of the micro-VPN proxy: which proxy, on which local port, whether its socket listens,
 * whether the gateway cookie expired, and why tunnelling failed. Stored as JSON under "TunnelState".
 */
@Getter
@Builder
public class TunnelState implements ExtJsonObject.IObjectWriter {

    /**
     * Parses the bytes as a JSON object using the platform's default charset. A missing key gives
     * 0 or false, a missing proxyId or tunnelFailureReason gives null, and malformed JSON throws
     * JSONException.
     */
    public static final ExtJsonObject.IObjectCreator<TunnelState> CREATOR = data -> {
        JSONObject o = new JSONObject(new String(data));
        return TunnelState.builder()
                .id(o.optLong("id"))
                .proxyId(o.optString("proxyId", null))
                .proxyPort(o.optInt("proxyPort"))
                .mitmSocketListening(o.optBoolean("mitmSocketListening"))
                .nsgCookieExpired(o.optBoolean("nsgCookieExpired"))
                .tunnelFailureReason(o.optString("tunnelFailureReason", null))
                .build();
    };

    private final long id;
    private final String proxyId;
    private final int proxyPort;
    private final boolean mitmSocketListening;
    private final boolean nsgCookieExpired;
    private final String tunnelFailureReason;

    @Override
    public JSONObject toJSONObject() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("id", id);
        // org.json's put with a null value removes the key, so a null proxyId is left out of the
        // JSON and CREATOR reads it back as null.
        o.put("proxyId", proxyId);
        o.put("proxyPort", proxyPort);
        o.put("mitmSocketListening", mitmSocketListening);
        o.put("nsgCookieExpired", nsgCookieExpired);
        o.put("tunnelFailureReason", tunnelFailureReason);
        return o;
    }
}
