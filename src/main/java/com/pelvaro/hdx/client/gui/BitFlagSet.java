package com.pelvaro.hdx.client.gui;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.hdx.client.util.FlagSet;
import com.pelvaro.hdx.client.util.IntSource;

public class BitFlagSet extends IntSource.ObservableInt implements FlagSet
{
    public BitFlagSet()
    {
        // Starts at 2, which toRenderMode maps to the scaled max-quality default.
        setValue(2);
    }

    public static int toRenderMode(int flagSet)
    {
        // only the lowest three bits select the mode
        flagSet &= 7;

        switch (flagSet)
        {
        case 1:
            return R.drawable.nativeLowQuality;
        case 4:
            return R.drawable.nativeMaxQuality;
        default:
            return R.drawable.scaledMaxQuality;
        }
    }

    public static int toDisplayMode(int flagSet)
    {
        flagSet &= 7;

        switch (flagSet)
        {
        case 1:
            return R.string.nativeLowQuality;
        case 4:
            return R.string.nativeMaxQuality;
        default:
            return R.string.scaledMaxQuality;
        }
    }

    @Override
    public boolean isSet(int flag)
    {
        return FlagUtils.containsMask(getAsInt(), flag);
    }

    /**
     * Synchronized so the read-modify-write of flags is not lost to a concurrent setter.
     */
    public synchronized boolean setFlag(int flag, boolean value)
    {
        return super.setValue(FlagUtils.withFlag(getAsInt(), flag, value));
    }

    /**
     * Scroll mode 1 is kept as flag 1; any other mode clears it (flag 16, the other mode the
     * mobile channel reports, is set on its own).
     */
    public boolean setScrollMode(int mode)
    {
        return setFlag(1, mode == 1);
    }

    public static int encodeFlags(int newMode, boolean hardwareAssist) {
        // Example: bits 2 (binary 010) give 1 and are kept as 1; bits 0 or 1 give 0 and are
        // replaced by 4 with hardwareAssist, else 2. Bits above the low three pass through.
        int baseModeAsNumber = ((newMode & 7) >> 1);

        return (newMode & ~7) | (baseModeAsNumber == 0 ? (hardwareAssist ? 4 : 2) : baseModeAsNumber);
    }
}
