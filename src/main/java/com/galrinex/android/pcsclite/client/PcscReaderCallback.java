package com.galrinex.android.pcsclite.client;

import com.galrinex.android.pcsc.type.InterfaceDescription;
import com.galrinex.android.pcsc.type.VendorDescription;

/**
 * Receives readers as they are attached to and detached from the PC/SC service.
 */
public interface PcscReaderCallback {
    /** The vendor is null where the service does not describe it. */
    void readerAttached(InterfaceDescription description, VendorDescription vendor);

    void readerDetached(InterfaceDescription description);

    void remoteServiceDoesNotSupportThisInterface();
}
