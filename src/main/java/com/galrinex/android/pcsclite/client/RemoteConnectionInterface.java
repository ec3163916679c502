package com.galrinex.android.pcsclite.client;

import android.app.Activity;

import com.galrinex.android.pcsc.type.InterfaceDescription;

import java.util.List;

/**
 * A connection to a remote PC/SC service (the Android service apps or the Chrome OS connector).
 */
public interface RemoteConnectionInterface {
    boolean bindPcscService();

    void unbindPcscService();

    List<InterfaceDescription> interfaces();

    boolean register(PcscStatusCallback cb, Activity activity);

    void unregister(PcscStatusCallback cb);

    boolean register(PcscReaderCallback cb, Activity activity);

    void unregister(PcscReaderCallback cb);
}
