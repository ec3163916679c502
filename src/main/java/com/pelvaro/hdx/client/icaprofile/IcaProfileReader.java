package com.pelvaro.hdx.client.icaprofile;

import com.pelvaro.hdx.client.DeviceIdHolder;

public final class IcaProfileReader {
    /**
     * This static value is shared by every caller and holds whatever profile last called
     * setTransactionId().
     */
    private static String transactionId;

    /**
     * Returns the ClientName property, or the device id when the property is absent.
     */
    public static String getClientName(PropertySource properties) {
        String name = properties.getProperty("ClientName");
        // A ClientName property that is present but empty is returned as it is; only null falls
        // back to the device id.
        return name != null ? name : DeviceIdHolder.getInstance().getDeviceId();
    }

    public static String getLongCommandLine(PropertySource source)
    {
        String lcl = source.getProperty("LongCommandLine");

        // When LongCommandLine is absent, no numbered parts are read at all.
        if (lcl == null)
        {
            // Fall back to the "param" property.
            return source.getProperty("param");
        }

        // Append the numbered parts LongCommandLine000, LongCommandLine001, ... until one is missing.
        for (int counter = 0; ; counter++)
        {
            String p = Integer.toString(counter);
            // The suffix is zero-padded to three digits: counter 7 gives "LongCommandLine007" and
            // counter 12 gives "LongCommandLine012". Once the counter reaches 1000 the padding is
            // empty and the key becomes "LongCommandLine1000".
            String part = source.getProperty("LongCommandLine" + "000".substring(p.length()) + p);
            if (part == null)
            {
                break;
            }
            lcl += part;
        }

        return lcl;
    }

    /**
     * Returns the transaction ID supplied in the ICA Profile.
     * Return null, if the transaction ID was not supplied.
     * Must call setTransactionId() before calling this method.
     */
    public static String getTransactionId()
    {
        return transactionId;
    }

    /**
     * Saves the transaction ID of the ICA Profile for later retrieval.
     */
    public static void setTransactionId(PropertySource properties)
    {
        transactionId = properties.getProperty("Citrix-TransactionId"); // NOTE: the value will be null if not defined
    }

    public static boolean isFullScreenDesired(PropertySource properties)
    {
        // Seamless mode takes precedence, so nothing below is read when TWIMode is true.
        final boolean TWIMode = PropertySource.PropertyReader.getBoolean(
            properties, "TWIMode", false);
        if (TWIMode)
        {
            return false;
        }

        final int windowType =
            PropertySource.PropertyReader.getInt(
                properties, "DesiredWinType", 10,
                -1);

        if (windowType == /*full screen*/7)
        {
            return true;  // fullscreen window requested
        }

        // Each resolution is looked up in a cascade, where each key's default is the key before
        // it: width, then global.Thinwire3.0.DesiredHRes, then system.Thinwire3.0.DesiredHRes,
        // then DesiredHRes. The last key defined wins, and the final default is -1.
        final long wXenAppHres =
            PropertySource.PropertyReader.getLong(properties, "width", 10, -1);
        final long windowHres =
            PropertySource.PropertyReader.getLong(properties,  // global.Thinwire3.0.DesiredHRes
                PropertySource.PropertyReader.buildKey("global", "Thinwire3.0", "DesiredHRes"), 10, wXenAppHres);
        final long desiredHres =
            PropertySource.PropertyReader.getLong(properties, // system.Thinwire3.0.DesiredHRes
                PropertySource.PropertyReader.buildKey("system", "Thinwire3.0", "DesiredHRes"), 10, windowHres);

        final long hres =
            PropertySource.PropertyReader.getLong(properties, "DesiredHRes", 10, desiredHres);

        final long wXenAppVres =
            PropertySource.PropertyReader.getLong(properties, "height", 10, -1);
        final long windowVres =
            PropertySource.PropertyReader.getLong(properties, // global.Thinwire3.0.DesiredVRes
                PropertySource.PropertyReader.buildKey("global", "Thinwire3.0", "DesiredVRes"), 10, wXenAppVres);
        final long desiredVres =
            PropertySource.PropertyReader.getLong(properties, // system.Thinwire3.0.DesiredVRes
                PropertySource.PropertyReader.buildKey("system", "Thinwire3.0", "DesiredVRes"), 10, windowVres);

        final long vres =
            PropertySource.PropertyReader.getLong(properties, "DesiredVRes", 10, desiredVres);

        // Full screen is chosen only when both the horizontal and the vertical resolution parse to
        // exactly 0xffffffff.
        if (hres == 0xffffffffL && vres == 0xffffffffL)
        {
            return true;
        }

        return false;
    }
}
