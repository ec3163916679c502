/*
 * Parcelable copy of one reader's state record: reader name, optional user data, current and event
 * state words, and ATR bytes. writeToParcel and readFromParcel walk these fields in the same fixed
 * order, so any new field must sit in the same place in both. toLog prints a one-line summary.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public class SCARD_READERSTATE implements Parcelable {
    private static final String TAG = "galriNex";
    private static final String SIG = "SCARD_READERSTATE ";
    
	public final static Parcelable.Creator<SCARD_READERSTATE>
	CREATOR 
		= new Parcelable.Creator<SCARD_READERSTATE>() {
			public SCARD_READERSTATE createFromParcel(Parcel pc) {
				return new SCARD_READERSTATE(pc);
			}
			public SCARD_READERSTATE[] newArray(int size) {
			    return new SCARD_READERSTATE[size];
			}
		};

	public String szReader = "";
	public Parcelable pvUserData = null;
	public int dwCurrentState = 0;
	public int dwEventState = 0;
	public byte[] rgbAtr = new byte[0];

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
        szReader = in.readString();
        // A 0/1 flag comes before the optional user data so the reader knows whether a nested
        // Parcelable follows; with flag 0 nothing more is read for it.
        int pvUserDataNotNull = in.readInt();
        if (pvUserDataNotNull == 0) {
            pvUserData = null;
        } else {
            // A null class loader lets the default loader resolve the nested type. If the result
            // is still null, the field stays null and only a warning is logged.
            pvUserData = in.readParcelable(null);
            if ( pvUserData == null ) {
                Log.w(TAG, SIG + "pvUserData could not be successfully reconstructred.  It will be NULL !!!" );
            }
        }

        dwCurrentState = in.readInt();
        dwEventState = in.readInt();
        
		int rgbAtrLength = in.readInt();
		// The length written before the bytes sizes the array that readByteArray then fills.
		rgbAtr = new byte[rgbAtrLength];
		in.readByteArray(rgbAtr);
		
	}
	
    public void toLog() {
        String desc = String.format("szReader = %s dwCurrentState[0x%08x] dwEventState[0x%08x] ATR", szReader.length()>0?szReader:"(empty)",
                dwCurrentState, dwEventState);
        // Shows only the ATR length and its first byte, for example " (20 bytes) [3b]...", which
        // keeps the line short.
        desc += (rgbAtr.length > 0 ? String.format(" (%d bytes) [%02x]...", rgbAtr.length, rgbAtr[0]) : ": (empty)");
        Log.i(TAG, desc);
    }
	
	/**
	 * @see android.os.Parcelable
	 */
	public void writeToParcel(Parcel out, int flags) {
        out.writeString(szReader);

        boolean pvUserDataNotNull = pvUserData != null;
        out.writeInt(pvUserDataNotNull?1:0);
        if (pvUserDataNotNull) {
            out.writeParcelable(pvUserData, 0);
        }

        out.writeInt(dwCurrentState);
        out.writeInt(dwEventState);
        
        out.writeInt(rgbAtr.length);
        out.writeByteArray(rgbAtr);
	}
	
	public SCARD_READERSTATE() {
		// all fields are set by their field initializers
	}
	
	public SCARD_READERSTATE(Parcel in) {
		readFromParcel(in);
	}
}
