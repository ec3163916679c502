/*
 * Parcelable holder for a protocol number and an optional byte buffer. The buffer is framed by an
 * explicit length, so null and empty arrive as different values.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class SCARD_IO_REQUEST implements Parcelable {

    public final static Parcelable.Creator<SCARD_IO_REQUEST> CREATOR = new Parcelable.Creator<SCARD_IO_REQUEST>() {
        public SCARD_IO_REQUEST createFromParcel(Parcel pc) {
            return new SCARD_IO_REQUEST(pc);
        }

        public SCARD_IO_REQUEST[] newArray(int size) {
            return new SCARD_IO_REQUEST[size];
        }
    };

    public int dwProtocol = 0;
    public byte[] pciData = null;

    /**
     * @see android.os.Parcelable
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @see android.os.Parcelable
     */
    public void readFromParcel(Parcel in) {
        // Cleared first so that a -1 length, which writeToParcel uses for null, leaves the field
        // null rather than keeping old data.
        pciData = null;

        dwProtocol = in.readInt();
        int pciDataLen = in.readInt();
        if (pciDataLen >= 0) {
            // Sized from the length just read, because Parcel.readByteArray fills an existing
            // array and expects its own stored length to match. A 3-byte buffer travels as
            // protocol, 3, then the array, while an empty one travels as length 0.
            pciData = new byte[pciDataLen];
            in.readByteArray(pciData);
        }
    }

    /**
     * @see android.os.Parcelable
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(dwProtocol);
        if ( pciData == null ) {
            out.writeInt(-1);
        } else {
            out.writeInt(pciData.length);
            out.writeByteArray(pciData);
        }
    }

    public SCARD_IO_REQUEST() {
        // dwProtocol & pciData are set by their field initializers
    }

    public SCARD_IO_REQUEST(int newDwProtocol, byte[] newPciData) {
        dwProtocol = newDwProtocol;
        pciData = newPciData;
    }

    public SCARD_IO_REQUEST(Parcel in) {
        readFromParcel(in);
    }
}
