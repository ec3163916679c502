package com.pelvaro.client.Receiver.repository.smartcard;

import android.content.Context;

import com.galrinex.android.pcsclite.client.BtReader;

/**
 * One shared instance; createReader is protected so a subclass can supply another reader.
 */
public class BtReaderProbe
{
    private static final BtReaderProbe INSTANCE = new BtReaderProbe();

    public static BtReaderProbe getInstance()
    {
        return INSTANCE;
    }

    protected BtReader createReader(final Context context)
    {
        return new BtReader(context);
    }

    // A reader counts as present when binding to it succeeds; the binding is released right away.
    public boolean isReaderPresent(final Context context)
    {
        BtReader bleRdr = createReader(context);

        boolean isBLEAvailable = bleRdr.bindBtReader();
        if (isBLEAvailable)
        {
            bleRdr.unbindBtReader();
        }

        return isBLEAvailable;
    }

}
