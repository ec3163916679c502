/*
 * Carries display metrics: a length value, a flags word, orientation, pixel width and height,
 * colour depth, physical size in milli-inches and pixel densities. createFromStream reads these
 * fields in wire order. serialize writes a header followed by the same fields through one nested
 * ArrayWriter expression. toString names the flag bits that are set and prints every value. The
 * reader and the writer must keep the same order and the same 2- or 4-byte widths.
 */
package com.pelvaro.client.module.vd.mobilevc.caps;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VDCapHead;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.WireCap;
import com.pelvaro.client.module.wd.VirtualStream;

import java.io.EOFException;

/**
 * MRVC - DisplayInfo capability instance
 */
public class MRVCCapDisplayInfo extends WireCap {

    /**
     * Body length: four 2-byte fields (8 bytes) and seven 4-byte fields (28 bytes) make 36.
     */
    public static final int DISPLAY_METRICS_LENGTH = 36;

    /**
     * The 36-byte body plus 4 header bytes, the size MRVCCapDynamicDisplay reports for a
     * header-only capability.
     */
    private static final int CAP_SIZE = 40;

    /**
     * Read from and written to the wire as its own 2-byte field; nothing in this class ties it to
     * DISPLAY_METRICS_LENGTH or CAP_SIZE.
     */
    private int m_length;
    private int m_metricFlags;
    private int m_deviceOrientation;
    private int m_widthInPixels;
    private int m_heightInPixels;
    private int m_colourDepth;
    private int m_widthInMilliInches;
    private int m_heightInMilliInches;
    private int m_ppi;
    private int m_horizontalPPI;
    private int m_verticalPPI;

    /**
     * Creates an instance of this class
     *
     * @param stream input stream
     * @return created instance
     * @throws EOFException on wrong eof
     */
    public static MRVCCapDisplayInfo createFromStream(VirtualStream stream) throws EOFException {
        // Reads the body only, so the stream must already be past the header. Length, flags,
        // orientation and colour depth take 2 bytes each and the rest take 4. A short stream
        // throws EOFException.
        MRVCCapDisplayInfo mrvcCapDisplayInfo = new MRVCCapDisplayInfo();
        mrvcCapDisplayInfo.m_length = stream.readInt2();
        mrvcCapDisplayInfo.m_metricFlags = stream.readInt2();
        mrvcCapDisplayInfo.m_deviceOrientation = stream.readInt2();
        mrvcCapDisplayInfo.m_widthInPixels = stream.readInt4();
        mrvcCapDisplayInfo.m_heightInPixels = stream.readInt4();
        mrvcCapDisplayInfo.m_colourDepth = stream.readInt2();
        mrvcCapDisplayInfo.m_widthInMilliInches = stream.readInt4();
        mrvcCapDisplayInfo.m_heightInMilliInches = stream.readInt4();
        mrvcCapDisplayInfo.m_ppi = stream.readInt4();
        mrvcCapDisplayInfo.m_horizontalPPI = stream.readInt4();
        mrvcCapDisplayInfo.m_verticalPPI = stream.readInt4();
        return mrvcCapDisplayInfo;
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
        // The expression runs inside out: the innermost VDCapHead.serialize writes the header, and
        // its returned offset feeds the write of m_length. That result feeds m_metricFlags, and so
        // on outward to m_verticalPPI, so the write order equals the read order in
        // createFromStream. The body adds 36 bytes after the header. A new field must be wrapped
        // at the depth that keeps this order.
        return ArrayWriter.writeInt4(dest,
                ArrayWriter.writeInt4(dest,
                        ArrayWriter.writeInt4(dest,
                                ArrayWriter.writeInt4(dest,
                                        ArrayWriter.writeInt4(dest,
                                                ArrayWriter.writeInt2(dest,
                                                        ArrayWriter.writeInt4(dest,
                                                                ArrayWriter.writeInt4(dest,
                                                                        ArrayWriter.writeInt2(dest,
                                                                                ArrayWriter.writeInt2(dest,
                                                                                        ArrayWriter.writeInt2(dest, VDCapHead.serialize(dest, offset,
                                                                                                MrVcConstants.CAPID_DISPLAY_INFO, CAP_SIZE), m_length), m_metricFlags),
                                                                                m_deviceOrientation), m_widthInPixels), m_heightInPixels), m_colourDepth), m_widthInMilliInches),
                                                m_heightInMilliInches), m_ppi), m_horizontalPPI), m_verticalPPI);
    }

    /**
     * Sets M_colourDepth
     *
     * @param m_colourDepth
     */
    public void setM_colourDepth(int m_colourDepth) {
        this.m_colourDepth = m_colourDepth;
    }

    /**
     * Sets M_deviceOrientation
     *
     * @param m_deviceOrientation
     */
    public void setM_deviceOrientation(int m_deviceOrientation) {
        this.m_deviceOrientation = m_deviceOrientation;
    }

    /**
     * Sets M_heightInMilliInches
     *
     * @param m_heightInMilliInches
     */
    public void setM_heightInMilliInches(int m_heightInMilliInches) {
        this.m_heightInMilliInches = m_heightInMilliInches;
    }

    /**
     * Sets M_heightInPixels
     *
     * @param m_heightInPixels
     */
    public void setM_heightInPixels(int m_heightInPixels) {
        this.m_heightInPixels = m_heightInPixels;
    }

    /**
     * Sets M_horizontalPPI
     *
     * @param m_horizontalPPI
     */
    public void setM_horizontalPPI(int m_horizontalPPI) {
        this.m_horizontalPPI = m_horizontalPPI;
    }

    /**
     * Sets M_length
     *
     * @param m_length
     */
    public void setM_length(int m_length) {
        // Stored as given and sent unchanged by serialize.
        this.m_length = m_length;
    }

    /**
     * Sets M_metricFlags
     *
     * @param m_metricFlags
     */
    public void setM_metricFlags(int m_metricFlags) {
        this.m_metricFlags = m_metricFlags;
    }

    /**
     * Sets M_ppi
     *
     * @param m_ppi
     */
    public void setM_ppi(int m_ppi) {
        this.m_ppi = m_ppi;
    }

    /**
     * Sets M_verticalPPI
     *
     * @param m_verticalPPI
     */
    public void setM_verticalPPI(int m_verticalPPI) {
        this.m_verticalPPI = m_verticalPPI;
    }

    /**
     * Sets M_widthInMilliInches
     *
     * @param m_widthInMilliInches
     */
    public void setM_widthInMilliInches(int m_widthInMilliInches) {
        this.m_widthInMilliInches = m_widthInMilliInches;
    }

    /**
     * Sets M_widthInPixels
     *
     * @param m_widthInPixels
     */
    public void setM_widthInPixels(int m_widthInPixels) {
        this.m_widthInPixels = m_widthInPixels;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        String stringRepr = "CAPID_DISPLAY_INFO. ";
        stringRepr += "Metric flags = ";
        // Flag bits 1 to 0x20 each add one name. Flags 0x06 add PIXEL_RESOLUTION and COLOR_DEPTH;
        // higher bits get no name.
        if ((m_metricFlags & 1) != 0) {
            stringRepr += "DISPLAY_METRICS_ORIENTATION ";
        }
        if ((m_metricFlags & 2) != 0) {
            stringRepr += "DISPLAY_METRICS_PIXEL_RESOLUTION ";
        }
        if ((m_metricFlags & 4) != 0) {
            stringRepr += "DISPLAY_METRICS_COLOR_DEPTH ";
        }
        if ((m_metricFlags & 8) != 0) {
            stringRepr += "DISPLAY_METRICS_PHYSICAL_SIZE ";
        }
        if ((m_metricFlags & 0x10) != 0) {
            stringRepr += "DISPLAY_METRICS_PIXELS_PER_INCH ";
        }
        if ((m_metricFlags & 0x20) != 0) {
            stringRepr += "DISPLAY_METRICS_PIXELS_PER_INCH_X_Y ";
        }

        // Every value prints whether or not its flag bit is set.
        stringRepr += "length = " + m_length + " deviceOrientation = " + m_deviceOrientation + " widthInPixels = " + m_widthInPixels + " heightInPixels = "
                + m_heightInPixels + " colourDepth = " + m_colourDepth + " widthInMilliInches = " + m_widthInMilliInches + " heightInMilliInches = "
                + m_heightInMilliInches + " ppi = " + m_ppi + " horizontalPPI = " + m_horizontalPPI + " verticalPPI = " + m_verticalPPI;

        return stringRepr;
    }
}
