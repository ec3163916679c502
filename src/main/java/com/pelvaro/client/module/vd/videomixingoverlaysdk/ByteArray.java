/*
 * Moves a byte buffer across the binder as one length-prefixed byte array.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A byte buffer passed to the overlay service across the binder, written as a length-prefixed
 * byte array.
 */
public class ByteArray implements Parcelable {
    private final byte[] bytes;

    public ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null array is written as length -1, and createByteArray reads that back as null, so
        // null round-trips as null.
        dest.writeByteArray(bytes);
    }

    public static final Creator<ByteArray> CREATOR = new Creator<ByteArray>() {
        @Override
        public ByteArray createFromParcel(Parcel in) {
            return new ByteArray(in.createByteArray());
        }

        @Override
        public ByteArray[] newArray(int size) {
            return new ByteArray[size];
        }
    };
}
