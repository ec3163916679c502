/*
 * Holds the inputs for one enrollment run; EnrollmentAsyncTask uses only the first instance it is
 * given.
 */
package com.pelvaro.sdk.mamservices.implementation;

import android.content.Context;

import com.pelvaro.sdk.mamservices.api.MAMServicesCallback;

// Arguments passed to the enrollment task
public class EnrollmentArgs {
    public Context context;
    public String token;
    public String deviceToken;
    public MAMServicesCallback callback;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("EnrollmentArgs: ");
        sb.append("token=");
        // Only whether token is null shows in the log; a set token is masked as {...}, while
        // deviceToken is printed as is.
        sb.append(token == null ? "null, " : "{...}, ");
        sb.append("deviceToken=");
        sb.append(deviceToken);
        return sb.toString();
    }
}
