/*
 * Carries the device's operating-system code, four OS version parts and a device-type code, each a
 * 2-byte value. createFromStream fills a new instance from the stream in wire order. serialize
 * writes a capability header and then the six values in that same order; the setters let a sender
 * fill the fields before serializing. toString turns known OS and device-type codes into names for
 * logging and prints any other code as a number.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * MRVC - DeviceInfo capability instance
 */
public class MRVCCapDeviceInfo extends WireCap {

    /**
     * Six 2-byte fields make a 12-byte body; adding the 4 bytes that the header-only dynamic
     * display capability reports gives 16, which serialize also passes to the header.
     */
    private static final int CAP_SIZE = 16;

    /**
     * Fields that are never set stay 0, and toString names no OS or device type for 0, so it
     * prints a bare number.
     */
    private int m_deviceOS;
    private int m_deviceOSVersionHigh;
    private int m_deviceOSVersionLow;
    private int m_deviceOSVersionMinor;
    private int m_deviceOSVersionBuildNo;
    private int m_deviceType;

    /** Creates an instance of this class
     *
     * @param stream input stream
     * @return created instance
     * @throws EOFException on wrong eof
     */
    public static MRVCCapDeviceInfo createFromStream(VirtualStream stream) throws EOFException {
        // Reads six 2-byte values and consumes no header, so the stream must already be past it.
        // The order must match serialize exactly, and a short stream throws EOFException.
        MRVCCapDeviceInfo mrvcCapDeviceInfo = new MRVCCapDeviceInfo();
        mrvcCapDeviceInfo.m_deviceOS = stream.readInt2();
        mrvcCapDeviceInfo.m_deviceOSVersionHigh = stream.readInt2();
        mrvcCapDeviceInfo.m_deviceOSVersionLow = stream.readInt2();
        mrvcCapDeviceInfo.m_deviceOSVersionMinor = stream.readInt2();
        mrvcCapDeviceInfo.m_deviceOSVersionBuildNo = stream.readInt2();
        mrvcCapDeviceInfo.m_deviceType = stream.readInt2();
        return mrvcCapDeviceInfo;
    }

    /**
     * Returns the size of this capability in bytes.
     *
     * @return size
     */
    @Override public int getSize() {
        // Constant, since every field has a fixed width.
        return CAP_SIZE;
    }

    /**
     * Serializes this object.
     *
     * @param dest   Reference to the array to write the object's contents into.
     * @param offset Offset from which to write to.
     * @return The resulting offset.
     */
    @Override public int serialize(byte[] dest, int offset) {
        int localOffset = offset;
        // Header first, then the six values; each ArrayWriter call returns the offset past its own
        // 2 bytes, so the body ends 12 bytes after the header.
        localOffset = VDCapHead.serialize(dest, localOffset, MrVcConstants.CAPID_DEVICE_INFO, CAP_SIZE);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceOS);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceOSVersionHigh);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceOSVersionLow);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceOSVersionMinor);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceOSVersionBuildNo);
        localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceType);
        return localOffset;
    }

    /**
     * Sets M_deviceOS
     *
     * @param m_deviceOS
     */
    public void setM_deviceOS(int m_deviceOS) {
        // Each setter stores its value without any range check; serialize later writes it with
        // writeInt2.
        this.m_deviceOS = m_deviceOS;
    }

    /**
     * Sets M_deviceOSVersionBuildNo
     *
     * @param m_deviceOSVersionBuildNo
     */
    public void setM_deviceOSVersionBuildNo(int m_deviceOSVersionBuildNo) {
        this.m_deviceOSVersionBuildNo = m_deviceOSVersionBuildNo;
    }

    /**
     * Sets M_deviceOSVersionHigh
     *
     * @param m_deviceOSVersionHigh
     */
    public void setM_deviceOSVersionHigh(int m_deviceOSVersionHigh) {
        this.m_deviceOSVersionHigh = m_deviceOSVersionHigh;
    }

    /**
     * Sets M_deviceOSVersionLow
     *
     * @param m_deviceOSVersionLow
     */
    public void setM_deviceOSVersionLow(int m_deviceOSVersionLow) {
        this.m_deviceOSVersionLow = m_deviceOSVersionLow;
    }

    /**
     * Sets M_deviceOSVersionMinor
     *
     * @param m_deviceOSVersionMinor
     */
    public void setM_deviceOSVersionMinor(int m_deviceOSVersionMinor) {
        this.m_deviceOSVersionMinor = m_deviceOSVersionMinor;
    }

    /**
     * Sets M_deviceType
     *
     * @param m_deviceType
     */
    public void setM_deviceType(int m_deviceType) {
        this.m_deviceType = m_deviceType;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        String stringRepr = "CAPID_DEVICE_INFO ";
        // Codes 1 to 12 map to OS names. For example, 2 gives DEVICE_OS_IOS, while 0 or 13 falls
        // to the default case and prints the number itself.
        switch (m_deviceOS) {
            case 1 : {
                stringRepr += "Device OS = DEVICE_OS_ANDROID ";
                break;
            }
            case 2 : {
                stringRepr += "Device OS = DEVICE_OS_IOS ";
                break;
            }
            case 3 : {
                stringRepr += "Device OS = DEVICE_OS_BLACKBERRY ";
                break;
            }
            case 4 : {
                stringRepr += "Device OS = DEVICE_OS_WINDOWS_MOBILE ";
                break;
            }
            case 5 : {
                stringRepr += "Device OS = DEVICE_OS_WINDOWS_PHONE ";
                break;
            }
            case 6 : {
                stringRepr += "Device OS = DEVICE_OS_WEBOS ";
                break;
            }
            case 7 : {
                stringRepr += "Device OS = DEVICE_OS_QNX ";
                break;
            }
            case 8 : {
                stringRepr += "Device OS = DEVICE_OS_BADA ";
                break;
            }
            case 9 : {
                stringRepr += "Device OS = DEVICE_OS_MEEGO ";
                break;
            }
            case 10 : {
                stringRepr += "Device OS = DEVICE_OS_WINDOWS ";
                break;
            }
            case 11 : {
                stringRepr += "Device OS = DEVICE_OS_OSX ";
                break;
            }
            case 12 : {
                stringRepr += "Device OS = DEVICE_OS_LINUX ";
                break;
            }
            default : {
                stringRepr += "Device OS = " + m_deviceOS + " ";
                break;
            }
        }
        // Each OS text already ends with a space, so this leading space leaves two spaces between
        // the parts.
        stringRepr += " Device type = ";
        // The device type codes are consecutive: 2 is the tablet, between the phone and the laptop.
        switch (m_deviceType) {
            case 1 : {
                stringRepr += "DEVICE_TYPE_MOBILE_PHONE ";
                break;
            }
            case 2 : {
                stringRepr += "DEVICE_TYPE_TABLET ";
                break;
            }
            case 3 : {
                stringRepr += "DEVICE_TYPE_LAPTOP ";
                break;
            }
            case 4 : {
                stringRepr += "DEVICE_TYPE_PC ";
                break;
            }
            case 5 : {
                stringRepr += "DEVICE_TYPE_MAC ";
                break;
            }
            default : {
                // Unknown device-type codes, such as 0 on a new instance, print as a number.
                stringRepr += m_deviceType + " ";
                break;
            }
        }

        // The four version parts print as separate labelled numbers, not joined into one version
        // string.
        stringRepr += " deviceOSVersionHigh = " + m_deviceOSVersionHigh + " deviceOSVersionLow = " + m_deviceOSVersionLow
                + " deviceOSVersionMinor = " + m_deviceOSVersionMinor + " deviceOSVersionBuildNo = " + m_deviceOSVersionBuildNo;
        return stringRepr;
    }
}
