/*
 * Wraps a byte array so that it can cross a Parcel and be filled in there. writeToParcel writes
 * the array together with its length. readFromParcel replaces the field with a new array read back
 * in the same form.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holder of a byte buffer that a PC/SC call fills in, standing in for a C out-pointer.
 */
public class BYTE_ARRAY implements Parcelable {

    public final static Parcelable.Creator<BYTE_ARRAY> CREATOR = new Parcelable.Creator<BYTE_ARRAY>() {
        public BYTE_ARRAY createFromParcel(Parcel pc) {
            return new BYTE_ARRAY(pc);
        }

        public BYTE_ARRAY[] newArray(int size) {
            return new BYTE_ARRAY[size];
        }
    };

    /**
     * Starts empty rather than null, so a holder made by the no-argument constructor is written as
     * a zero-length array.
     */
    public byte[] bytes = new byte[0];

    public BYTE_ARRAY() {
    }

    public BYTE_ARRAY(byte[] newBytes) {
        bytes = newBytes;
    }

    public BYTE_ARRAY(Parcel in) {
        readFromParcel(in);
    }

    public int describeContents() {
        return 0;
    }

    public void readFromParcel(Parcel in) {
        bytes = in.createByteArray();
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeByteArray(bytes);
    }
}
