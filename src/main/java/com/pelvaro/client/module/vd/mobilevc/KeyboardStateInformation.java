/*
 * Holds a DeviceInputInformation together with an int of keyboard state bits, both fixed at
 * construction, and answers flag queries through FlagSet.
 */
package com.pelvaro.client.module.vd.mobilevc;

import com.pelvaro.hdx.client.util.FlagSet;

public class KeyboardStateInformation implements FlagSet
{
    private final DeviceInputInformation                  m_deviceInputInformation;
    private final int                                     m_kbdStateFlags;

    /**
     * Each constant is a single bit, so they combine with OR; visible plus ext gives 0x02 | 0x04 =
     * 0x06.
     */
    public static final int                               KYBD_PHYSICAL                 = 0x01;
    public static final int                               KYBD_VISIBLE                  = 0x02;
    public static final int                               KYBD_EXT_FLAG                 = 0x04;
    public static final int                               KYBD_USE_RECT_FLAG            = 0x08;
    public static final int                               KYBD_AUTO_CORRECT_ON          = 0x10;
    public static final int                               KYBD_AUTO_CAPITAL_ON          = 0x20;
    public static final int                               KYBD_RETURN_KEY_TYPE_ON       = 0x40;

    /**
     * Neither argument is checked; any int is accepted, including bits outside the declared
     * constants.
     */
    public KeyboardStateInformation(DeviceInputInformation deviceInputInformation, int kbdStateFlags) {
        m_deviceInputInformation = deviceInputInformation;
        m_kbdStateFlags = kbdStateFlags;
    }

    @Override
    public boolean isSet(int flag)
    {
        return FlagSet.FlagUtils.containsMask(m_kbdStateFlags, flag);
    }

    @Override
    public int getAsInt()
    {
        return m_kbdStateFlags;
    }

    @Override
    public String toString()
    {
        // Calls toString on the device information, so an instance built with null there throws
        // NullPointerException when printed, including inside the logging wrapper.
        return "KeyboardStateInformation{" + m_deviceInputInformation.toString() + ", kbdStateFlags=" + m_kbdStateFlags + "}";
    }

    public DeviceInputInformation getDeviceInputInformation()
    {
        return m_deviceInputInformation;
    }


}
