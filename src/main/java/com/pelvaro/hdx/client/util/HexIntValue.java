/*
 * Wraps a mutable int. Its equality and hash code are the int itself, and its string form is
 * hexadecimal.
 */
package com.pelvaro.hdx.client.util;

/**
 * Represents an integer value as a hex string.
 */
public class HexIntValue {
    private int value;

    public HexIntValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof HexIntValue) {
            HexIntValue intValue = (HexIntValue) obj;

            return (this.value == intValue.value);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        // Integer.toHexString treats the value as unsigned and writes lowercase digits without
        // leading zeros, so 255 gives "ff" and -1 gives "ffffffff".
        return Integer.toHexString(value);
    }
}
