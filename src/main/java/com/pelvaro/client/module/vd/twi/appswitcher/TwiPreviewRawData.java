/*
 * Collects a window's preview bytes: each appendRawPreviewData call adds one packet's data after
 * the earlier ones, and getPreviewDataBytes returns everything gathered so far. The flags and the
 * total count are set from outside and are not derived from the appended bytes.
 */
package com.pelvaro.client.module.vd.twi.appswitcher;

import java.io.ByteArrayOutputStream;

/** A window's preview data, merged from one or more preview packets. */
public class TwiPreviewRawData {
    private int hostID;
    private boolean differentialBitmap;
    private boolean packetExtended;
    private boolean packetMergeComplete;
    /**
     * A stored number, not the size of previewData; the two agree only if the caller keeps them in
     * step.
     */
    private int totalRawDataByteCount;
    private final ByteArrayOutputStream previewData = new ByteArrayOutputStream();

    public int getHostID() {
        return hostID;
    }

    public void setHostID(int hostID) {
        this.hostID = hostID;
    }

    public boolean isDifferentialBitmap() {
        return differentialBitmap;
    }

    public void setDifferentialBitmap(boolean differentialBitmap) {
        this.differentialBitmap = differentialBitmap;
    }

    public boolean isPacketExtended() {
        return packetExtended;
    }

    public void setPacketExtended(boolean packetExtended) {
        this.packetExtended = packetExtended;
    }

    public boolean isPacketMergeComplete() {
        return packetMergeComplete;
    }

    public void setPacketMergeComplete(boolean packetMergeComplete) {
        this.packetMergeComplete = packetMergeComplete;
    }

    public int getTotalRawDataByteCount() {
        return totalRawDataByteCount;
    }

    public void setTotalRawDataByteCount(int totalRawDataByteCount) {
        this.totalRawDataByteCount = totalRawDataByteCount;
    }

    /** A packet without data adds nothing. */
    public void appendRawPreviewData(byte[] data) {
        if (data != null) {
            // Bytes are kept in call order: appending 3 bytes and then 5 gives 8 bytes with the 3
            // first. An empty array also adds nothing.
            previewData.write(data, 0, data.length);
        }
    }

    public byte[] getPreviewDataBytes() {
        // Each call returns a new copy, so changing the result does not touch the buffered data.
        return previewData.toByteArray();
    }
}
