package com.galrinex.android.pcsc.type;

/**
 * Constants shared by the Bluetooth reader client; the reader's own names are declared in BtReader.
 */
public interface BtReaderConstants {
}
