/*
 * Boxes one int so it can cross Android IPC as a Parcelable and carry a value back as an
 * out-parameter. dwValue is the only state and travels as a single int, so writeToParcel and
 * readFromParcel must change together.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class LPDWORD implements Parcelable {
    
    public final static Parcelable.Creator<LPDWORD>
    CREATOR 
        = new Parcelable.Creator<LPDWORD>() {
            public LPDWORD createFromParcel(Parcel pc) {
                return new LPDWORD(pc);
            }
            public LPDWORD[] newArray(int size) {
                return new LPDWORD[size];
            }
        };

    public int dwValue = 0;

    /**
     * @see android.os.Parcelable
     */
    public int describeContents() {
        return 0;
    }
    
    /**
     * @see android.os.Parcelable
     */
    public void readFromParcel(Parcel in) {
        // Overwrites dwValue in place, so an existing instance can be refilled from a reply parcel
        // instead of replaced.
        dwValue = in.readInt();
    }
    
    /**
     * @see android.os.Parcelable
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(dwValue);
    }
    
    public LPDWORD() {
        //dwValue is zero-ed by its field initializer
    }
    
    public LPDWORD(int newDwValue) {
        dwValue = newDwValue;
    }
    
    public LPDWORD(Parcel in) {
        readFromParcel(in);
    }
}
