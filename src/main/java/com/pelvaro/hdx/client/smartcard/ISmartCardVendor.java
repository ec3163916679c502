/*
 * Contract for a smart card vendor. initializeSmartCard takes an Activity and a reader name and
 * returns one of seven SmartcardInitializationResult values, or throws SSLLibraryException.
 * registerSCStatusChangeCallback hands over a callback whose single method is onDisconnected.
 */
package com.pelvaro.hdx.client.smartcard;

import android.app.Activity;

import com.pelvaro.hdx.client.io.net.ip.SSLLibraryException;

public interface ISmartCardVendor {
    enum SmartcardInitializationResult {
        SC_PCSC_SERVICE_NOT_FOUND,
        SC_INITIALIZATION_FAILED,
        SC_INITIALIZE_FAILED_SSL_LIBRARY_EXCEPTION,
        SC_INITIALIZE_FAILED_TIMEOUT,
        SC_INITIALIZE_FAILED_IN_USE_BY_OTHER_APP,
        SC_INITIALIZE_FAILED_COULD_NOT_CONNECT,
        SC_INITIALIZE_SUCCESS
    }

    interface SmartCardStatusChangeCallback{
        void onDisconnected();
    }

    SmartcardInitializationResult initializeSmartCard(Activity activity, String smartCardReaderName)
            throws SSLLibraryException;

    void registerSCStatusChangeCallback(SmartCardStatusChangeCallback callback);
}
