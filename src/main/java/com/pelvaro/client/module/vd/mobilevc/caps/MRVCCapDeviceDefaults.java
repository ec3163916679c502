/*
 * Holds one device-defaults capability and moves it between the wire and a DeviceDefaults object.
 * createFromStream reads the body fields from a VirtualStream into a new DeviceDefaults. serialize
 * writes a capability header and then the same fields, in the same order and widths. toString
 * renders flag names and field values for logging. The order of the fields and the 2- or 4-byte
 * width of each one make up the wire layout, so the reader and the writer must change together.
 * All state sits in the single DeviceDefaults reference, which is null on a bare instance until
 * something assigns it.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.vd.mobilevc.DeviceDefaults;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * Capability of device defaults for MRVC
 */
public class MRVCCapDeviceDefaults extends WireCap {

    /**
     * Body length in bytes: 13 two-byte fields (26 bytes) plus 10 four-byte fields (40 bytes) give
     * 66, the span createFromStream reads and serialize writes after the header.
     */
    private static final int DEVICE_DEFAULTS_LENGTH = 66;

    /**
     * Total size including the capability header: the 66-byte body plus 4 bytes, the same 4 that
     * MRVCCapDynamicDisplay reports for a capability that writes only its header. serialize also
     * passes this value to VDCapHead.serialize, so it travels in the header.
     */
    private static final int CAP_SIZE = 70;

    /**
     * Sole state of the capability, assigned by setDeviceDefaults or createFromStream; serialize
     * writes nothing while it is null.
     */
    private DeviceDefaults m_deviceDefaults;

    /** Creates an instance of this class
     *
     * @param stream input stream
     * @return created instance
     * @throws EOFException on wrong eof
     */
    public static MRVCCapDeviceDefaults createFromStream(VirtualStream stream) throws EOFException {
        // Reads only the body and consumes no header, so the stream must already stand just past
        // the capability header. Fields are read strictly in wire order, 2 bytes for each readInt2
        // and 4 for each readInt4, 66 bytes in all. A stream that ends early throws EOFException
        // and no instance is returned.
        MRVCCapDeviceDefaults mrvcCapDeviceDefaults = new MRVCCapDeviceDefaults();
        mrvcCapDeviceDefaults.m_deviceDefaults = new DeviceDefaults();
        mrvcCapDeviceDefaults.m_deviceDefaults.setDeviceDefaultsFlags(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setReceiverControl(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setScrollMode(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setDeviceOrientation(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setAppOrientation(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setOrientationFlags(stream.readInt2());
        // The viewport origin coordinates are 4-byte values, unlike the 2-byte fields before them;
        // reading them with readInt2 would shift every later field.
        mrvcCapDeviceDefaults.m_deviceDefaults.setViewportOriginX(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setViewportOriginY(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setViewportFlags(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setZoomFactor(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setServerViewportX(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setServerViewportY(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setServerViewportWidth(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setServerViewportHeight(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setClientViewportX(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setClientViewportY(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setClientViewportWidth(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setClientViewportHeight(stream.readInt4());
        mrvcCapDeviceDefaults.m_deviceDefaults.setKeyboardType(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setKeyboardFlags(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setKeyboardAutoCaps(stream.readInt2());
        mrvcCapDeviceDefaults.m_deviceDefaults.setKeyboardReturnKey(stream.readInt2());
        // Last of the 66 body bytes; the stream is left positioned just after it for the caller.
        mrvcCapDeviceDefaults.m_deviceDefaults.setSupportedOrientations(stream.readInt2());
        return mrvcCapDeviceDefaults;
    }

    /**
     * Returns the size of this capability in bytes.
     *
     * @return size
     */
    @Override public int getSize() {
        // Fixed at 70 whether or not defaults are set, so a caller sizing a buffer from this value
        // always reserves the full capability.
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
        // When no defaults are set, even the header is skipped and the offset comes back
        // unchanged.
        if (m_deviceDefaults != null) {
            // Each writer returns the offset just past what it wrote, so the chain advances
            // through dest. From offset 0, the body adds 66 bytes after the header; with a 4-byte
            // header the result is 70.
            localOffset = VDCapHead.serialize(dest, localOffset, MrVcConstants.CAPID_DEVICE_DEFAULTS, CAP_SIZE);
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getDeviceDefaultsFlags());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getReceiverControl());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getScrollMode());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getDeviceOrientation());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getAppOrientation());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getOrientationFlags());
            // Written with writeInt4 to match readInt4 in createFromStream; the widths here must
            // mirror the reader field by field.
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getViewportOriginX());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getViewportOriginY());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getViewportFlags());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getZoomFactor());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getServerViewportX());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getServerViewportY());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getServerViewportWidth());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getServerViewportHeight());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getClientViewportX());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getClientViewportY());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getClientViewportWidth());
            localOffset = ArrayWriter.writeInt4(dest, localOffset, m_deviceDefaults.getClientViewportHeight());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getKeyboardType());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getKeyboardFlags());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getKeyboardAutoCaps());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getKeyboardReturnKey());
            localOffset = ArrayWriter.writeInt2(dest, localOffset, m_deviceDefaults.getSupportedOrientations());
        }
        // The offset after the last byte written, or the input offset when m_deviceDefaults is
        // null.
        return localOffset;

    }

    /**
     * Sets DeviceDefaults
     *
     * @param deviceDefaults
     */
    public void setDeviceDefaults(DeviceDefaults deviceDefaults) {
        // Stores the reference as given; passing null makes serialize write nothing and makes
        // toString print only its label.
        m_deviceDefaults = deviceDefaults;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        StringBuilder strRep = new StringBuilder();
        strRep.append("CAPID_DEVICE_DEFAULTS: ");
        // With null defaults the result is just the label.
        if (m_deviceDefaults != null) {
            strRep.append("Device defaults flags = ");
            // Each bit of the flags word maps to one name, tested from 1 up to 0x80. For flags
            // 0x05 the names are RECEIVER_CONTROL and ORIENTATION; bits above 0x80 get no name.
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 1) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_RECEIVER_CONTROL ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 2) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_SCROLL_MODE ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 4) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_ORIENTATION ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 8) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_VIEWPORT_ORIGIN ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 0x10) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_VIEWPORT ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 0x20) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_KEYBOARD ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 0x40) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_CAPTURE ");
            }
            if ((m_deviceDefaults.getDeviceDefaultsFlags() & 0x80) != 0) {
                strRep.append("CMP_DEVICE_DEFAULTS_SUPPORTED_ORIENTATIONS ");
            }

            // Field values follow as plain decimal numbers, in wire-layout order.
            strRep.append("receiverControl = ");
            strRep.append(m_deviceDefaults.getReceiverControl());
            strRep.append(" scrollMode = ");
            strRep.append(m_deviceDefaults.getScrollMode());
            strRep.append(" deviceOrientation = ");
            strRep.append(m_deviceDefaults.getDeviceOrientation());
            strRep.append(" appOrientation = ");
            strRep.append(m_deviceDefaults.getAppOrientation());
            strRep.append(" orientationFlags = ");
            strRep.append(m_deviceDefaults.getOrientationFlags());
            strRep.append(" viewportOriginX = ");
            strRep.append(m_deviceDefaults.getViewportOriginX());
            strRep.append(" viewportOriginY = ");
            strRep.append(m_deviceDefaults.getViewportOriginY());
            strRep.append(" viewportFlags = ");
            strRep.append(m_deviceDefaults.getViewportFlags());
            strRep.append(" zoomFactor = ");
            strRep.append(m_deviceDefaults.getZoomFactor());
            strRep.append(" serverViewportX = ");
            strRep.append(m_deviceDefaults.getServerViewportX());
            strRep.append(" serverViewportY = ");
            strRep.append(m_deviceDefaults.getServerViewportY());
            strRep.append(" serverViewportWidth = ");
            strRep.append(m_deviceDefaults.getServerViewportWidth());
            strRep.append(" serverViewportHeight = ");
            strRep.append(m_deviceDefaults.getServerViewportHeight());
            strRep.append(" clientViewportX = ");
            strRep.append(m_deviceDefaults.getClientViewportX());
            strRep.append(" clientViewportY = ");
            strRep.append(m_deviceDefaults.getClientViewportY());
            strRep.append(" clientViewportWidth = ");
            strRep.append(m_deviceDefaults.getClientViewportWidth());
            strRep.append(" clientViewportHeight = ");
            strRep.append(m_deviceDefaults.getClientViewportHeight());
            strRep.append(" keyboardType = ");
            strRep.append(m_deviceDefaults.getKeyboardType());
            strRep.append(" keyboardFlags = ");
            strRep.append(m_deviceDefaults.getKeyboardFlags());
            strRep.append(" keyboardAutoCaps = ");
            strRep.append(m_deviceDefaults.getKeyboardAutoCaps());
            strRep.append(" keyboardReturnKey = ");
            strRep.append(m_deviceDefaults.getKeyboardReturnKey());
            strRep.append(" supportedOrientation = ");
            strRep.append(m_deviceDefaults.getSupportedOrientations());
        }
        return strRep.toString();
    }
}
