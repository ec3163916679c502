/*
 * Wraps an immutable input-capability flag word and exposes it through the FlagSet interface. The
 * constants are single-bit masks for a trackball, a hardware keyboard and several
 * software-keyboard kinds.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.util.FlagSet;

public class DeviceInputInformation implements FlagSet {

    /**
     * Bits 0 through 6 (values 1 to 64). Combine them with | to build the constructor's argument,
     * e.g. HAS_HARDWARE_KEYBOARD | HAS_SOFTWARE_KEYBOARD = 6.
     */
    public final static int HAS_TRACK_BALL = 1;
    public final static int HAS_HARDWARE_KEYBOARD = 1 << 1;
    public final static int HAS_SOFTWARE_KEYBOARD = 1 << 2;
    public final static int HAS_HIDEABLE_SOFTWARE_KEYBOARD = 1 << 3;
    public final static int HAS_NUMPAD_SOFTWARE_KEYBOARD = 1 << 4;
    public final static int HAS_ALPHA_SOFTWARE_KEYBOARD = 1 << 5;
    public final static int HAS_PHONE_NUMPAD_SOFTWARE_KEYBOARD = 1 << 6;
    /**
     * Stored as given and final, so an instance never changes after construction.
     */
    private final int m_flags;

    public DeviceInputInformation(int messageFlags) {
        m_flags = messageFlags;
    }


    @Override
    public int getAsInt() {
        return m_flags;
    }

    @Override
    public boolean isSet(int flag) {
        // Passes the stored word and the requested mask to FlagUtils.containsMask, which computes
        // the result.
        return FlagSet.FlagUtils.containsMask(m_flags, flag);
    }

    @Override
    public String toString() {
        return "DeviceInputInformation{" +
                "flags=" + m_flags +
                '}';
    }
}
