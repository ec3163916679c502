/*
 * Holds a token's settings, of which only the nickname can change after construction, and turns
 * them into bytes for an integrity hash. Null strings are stored as empty strings, so the getters
 * return no null and serialize never meets one.
 */
package com.rsa.securidlib.tokenstorage;

import com.rsa.securidlib.exceptions.SerializationException;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The public settings of an imported token: serial number, nickname, expiration date (UTC
 * milliseconds), PIN type, code interval (seconds), code length, OTP mode and device binding.
 */
public class TokenMetadata {
    private final String serialNumber;
    private String nickname;
    private final long expirationDate;
    private final int length;
    private final int interval;
    private final int mode;
    private final int type;
    private final String deviceBindingData;

    public TokenMetadata(String nickname, String serialNumber, long expirationDate, int length,
                         int interval, int mode, int type, String deviceBindingData) {
        this.nickname = nickname == null ? "" : nickname;
        this.serialNumber = serialNumber == null ? "" : serialNumber;
        this.expirationDate = expirationDate;
        this.length = length;
        this.interval = interval;
        this.mode = mode;
        this.type = type;
        this.deviceBindingData = deviceBindingData == null ? "" : deviceBindingData;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        // Changing the nickname changes the serialized bytes, so any hash taken over the old bytes
        // no longer matches.
        this.nickname = nickname == null ? "" : nickname;
    }

    public long getExpirationDate() {
        return expirationDate;
    }

    public int getLength() {
        return length;
    }

    public int getInterval() {
        return interval;
    }

    public int getMode() {
        return mode;
    }

    public int getType() {
        return type;
    }

    public String getDeviceBindingData() {
        return deviceBindingData;
    }

    /** A token is expired from its expiration instant on. */
    public boolean isTokenExpired(long timeMillis) {
        // Example: with an expirationDate of 5000, time 4999 is still valid and 5000 is expired.
        // An expiration of 0 makes every non-negative time expired.
        return timeMillis >= expirationDate;
    }

    /** The settings as bytes, in a fixed order, for the stored record's integrity hash. */
    public byte[] serialize() throws SerializationException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // writeUTF writes each string as a two-byte length followed by modified UTF-8. A
            // string over 65535 encoded bytes makes it throw, and that surfaces as
            // SerializationException.
            out.writeUTF(serialNumber);
            out.writeUTF(nickname);
            out.writeLong(expirationDate);
            // The long and the four ints take 24 bytes in fixed-width big-endian form, so the
            // layout varies only with the string lengths.
            out.writeInt(length);
            out.writeInt(interval);
            out.writeInt(mode);
            out.writeInt(type);
            out.writeUTF(deviceBindingData);
            out.flush();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new SerializationException();
        }
    }
}
