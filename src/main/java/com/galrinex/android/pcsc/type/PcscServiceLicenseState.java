/*
 * Carries a license validity result across IPC as a flag, a message and a failure code, and
 * failure() turns an invalid state into a PcscServiceLicenseFailure for callers. Only the message
 * and the code go into the parcel, string first and then int. The receiving side rebuilds the flag
 * from the code, so both parcel methods must keep that order.
 */
package com.galrinex.android.pcsc.type;

import android.os.Parcel;
import android.os.Parcelable;

public class PcscServiceLicenseState implements Parcelable {
   
    public final static Parcelable.Creator<PcscServiceLicenseState>
        CREATOR 
            = new Parcelable.Creator<PcscServiceLicenseState>() {
                public PcscServiceLicenseState createFromParcel(Parcel pc) {
                    return new PcscServiceLicenseState(pc);
                }
                public PcscServiceLicenseState[] newArray(int size) {
                    return new PcscServiceLicenseState[size];
                }
            };
    
    protected boolean valid;
    protected String failureMessage;
    protected int failureCode;
    
    
    
    /**
     * Returns a PcscServiceLicenseFailure on invalid state, or null if valid
     */
    public PcscServiceLicenseFailure failure() {
        // Builds a new failure object from the stored message and code on each call; a valid state
        // gives null, so callers check isValid() or test for null first.
        if ( valid ) {
            return null;
        }
        else {
            return new PcscServiceLicenseFailure(failureMessage, failureCode);
        }
    }

    /**
     * Returns true if the license state is valid, false if invalid
     */
    public boolean isValid() {
        return valid;
    }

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
        failureMessage = in.readString();
        
        failureCode = in.readInt();
        // The flag is derived, not read: code 0 gives valid, and any other code, say 2, gives
        // invalid, whatever flag the sender held.
        valid = (failureCode == 0);
    }
    
    /**
     * @see android.os.Parcelable
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(failureMessage);
        
        out.writeInt(failureCode);
    }
    
    public PcscServiceLicenseState() {
        //The state starts out invalid; subclasses set valid only when appropriate.
    }
    
    public PcscServiceLicenseState(boolean newValid, String newMessage, int newFailureCode) {
        valid = newValid;
        failureMessage = newMessage;
        failureCode = newFailureCode;
    }
    
    public PcscServiceLicenseState(Parcel in) {
        readFromParcel(in);
    }
}
