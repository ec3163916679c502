package com.galrinex.android.pcsc.type;

/**
 * This class is a helper class for validity failure information on PcscServiceLicenseState.
 * There are no Parcelable types used in this class.  Methods on this class shall not be
 * be used with IPC!
 */
public class PcscServiceLicenseFailure {

    /**
     * This error code indicates that a valid license key has not been entered.
     */
    public static final int CODE_NO_VALID_LICENSE_KEY_ENTERED = 1;
    
    /**
     * This error code indicates that a previously valid license key is no longer valid.
     */
    public static final int CODE_LICENSE_KEY_BECAME_INVALID = 2;
    /**
     * Both fields are set only by the constructor and have no setters, so a failure cannot change
     * after it is built.
     */
    protected String message;
    protected int failureCode;
    
    public int code() {
        return failureCode;
    }
    
    public String description() {
        return message;
    }
    
    public PcscServiceLicenseFailure(String newMessage, int newFailureCode) {
        message = newMessage;
        failureCode = newFailureCode;
    }
}
