/*
 * Holds one packet's fields as plain get/set properties with no checks and no derived values; a
 * parser fills them and other code reads them back.
 */
package com.pelvaro.client.module.vd.twi.appswitcher;

/** One preview packet of the seamless channel, as parseTwiPreviewPacketFromWire reads it. */
public class TwiPreviewPacket {
    private int hostID;
    private int extraFlags;
    /**
     * previewInfoOffset and previewInfoByteCount are stored independently of each other and of the
     * length of currentPacketPreviewData.
     */
    private int previewInfoOffset;
    private int previewInfoByteCount;
    private int extendedDataTotalByteCount;
    /**
     * False until setDifferentialBitmap(true) is called; every field here starts at its Java
     * default.
     */
    private boolean differentialBitmap;
    /**
     * The getter returns this same array and the setter keeps the caller's array, so a change made
     * through either reference shows up in the packet.
     */
    private byte[] currentPacketPreviewData;

    public int getHostID() {
        return hostID;
    }

    public void setHostID(int hostID) {
        this.hostID = hostID;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public void setExtraFlags(int extraFlags) {
        this.extraFlags = extraFlags;
    }

    public int getPreviewInfoOffset() {
        return previewInfoOffset;
    }

    public void setPreviewInfoOffset(int previewInfoOffset) {
        this.previewInfoOffset = previewInfoOffset;
    }

    public int getPreviewInfoByteCount() {
        return previewInfoByteCount;
    }

    public void setPreviewInfoByteCount(int previewInfoByteCount) {
        this.previewInfoByteCount = previewInfoByteCount;
    }

    public int getExtendedDataTotalByteCount() {
        return extendedDataTotalByteCount;
    }

    public void setExtendedDataTotalByteCount(int extendedDataTotalByteCount) {
        this.extendedDataTotalByteCount = extendedDataTotalByteCount;
    }

    public boolean isDifferentialBitmap() {
        return differentialBitmap;
    }

    public void setDifferentialBitmap(boolean differentialBitmap) {
        this.differentialBitmap = differentialBitmap;
    }

    public byte[] getCurrentPacketPreviewData() {
        return currentPacketPreviewData;
    }

    public void setCurrentPacketPreviewData(byte[] currentPacketPreviewData) {
        this.currentPacketPreviewData = currentPacketPreviewData;
    }
}
