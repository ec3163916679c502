/*
 * Describes one reader interface and carries it across a Parcel. The Parcel constructor reads the
 * name, the firmware and then the two flags, in the same order that writeToParcel writes them.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A reader interface reported by the PC/SC service: its name, its firmware or bus, whether it is an
 * enterprise reader and whether it is a Bluetooth reader.
 */
public class InterfaceDescription implements Parcelable {

    public final static Parcelable.Creator<InterfaceDescription> CREATOR = new Parcelable.Creator<InterfaceDescription>() {
        public InterfaceDescription createFromParcel(Parcel pc) {
            return new InterfaceDescription(pc);
        }

        public InterfaceDescription[] newArray(int size) {
            return new InterfaceDescription[size];
        }
    };

    public String name;
    public String firmware;
    public boolean enterprise;
    public boolean bluetooth;

    public InterfaceDescription(String name, String firmware, boolean enterprise, boolean bluetooth) {
        this.name = name;
        this.firmware = firmware;
        this.enterprise = enterprise;
        this.bluetooth = bluetooth;
    }

    public InterfaceDescription(Parcel in) {
        name = in.readString();
        firmware = in.readString();
        // Flags travel as ints, 1 for true and 0 for false; on reading, any nonzero value counts
        // as true.
        enterprise = in.readInt() != 0;
        bluetooth = in.readInt() != 0;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor exactly, since moving one field would
     * shift every value read after it.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(firmware);
        out.writeInt(enterprise ? 1 : 0);
        out.writeInt(bluetooth ? 1 : 0);
    }
}
