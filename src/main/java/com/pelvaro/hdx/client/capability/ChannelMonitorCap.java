/*
 * Encodes and decodes a 16-byte channel-monitoring capability: version, repeat delay, a 32-bit
 * flags word, and lower and upper mouse thresholds, all little-endian. Local instances come from
 * the three-int constructor, with version 1 and flags 6. Peer instances are parsed from a record.
 * negotiate keeps the receiver's delay and thresholds but resets version and flags to the local
 * defaults, while equals compares all five fields.
 */
package com.pelvaro.hdx.client.capability;

public class ChannelMonitorCap extends Capability {
    /**
     * Bits within flags: 2 reports status enabled and 4 reports mouse feedback enabled.
     */
    private static final int MOUSE_FEEDBACK_ENABLED = 4;
    private static final int SIZE = 16;
    private static final int STATUS_ENABLED = 2;
    private static final int VERSION = 1;
    private int flags;
    private int mVersion;
    private int mouseThresholdLower;
    private int mouseThresholdUpper;
    private int repeatDelay;

    public int getRepeatDelay() {
        return this.repeatDelay;
    }

    public boolean isEnabled() {
        return (this.flags & STATUS_ENABLED) != 0;
    }

    public boolean isMouseEnabled() {
        return (this.flags & MOUSE_FEEDBACK_ENABLED) != 0;
    }

    public int getMouseThresholdLower() {
        return this.mouseThresholdLower;
    }

    public int getMouseThresholdUpper() {
        return this.mouseThresholdUpper;
    }

    public byte[] getBytes() {
        byte[] data = new byte[SIZE];
        // Only the low bytes of the length and id are written and the high bytes are zero, so an
        // id above 255 would lose its upper bits.
        data[0] = SIZE;
        data[1] = 0;
        data[2] = (byte) this.gID;
        data[3] = 0;
        // Only the low byte of the version is sent, with the high byte left zero.
        data[4] = (byte) this.mVersion;
        data[5] = 0;
        // Each 16-bit value is split low byte first. Example: a repeatDelay of 300 (0x12C) gives
        // bytes 0x2C and 0x01. Values above 65535 lose their upper bits.
        data[6] = (byte) (this.repeatDelay & 255);
        data[7] = (byte) ((this.repeatDelay >>> 8) & 255);
        data[8] = (byte) (this.flags & 255);
        data[9] = (byte) ((this.flags >>> 8) & 255);
        data[10] = (byte) ((this.flags >>> 16) & 255);
        data[11] = (byte) ((this.flags >>> 24) & 255);
        data[12] = (byte) (this.mouseThresholdLower & 255);
        data[13] = (byte) ((this.mouseThresholdLower >>> 8) & 255);
        data[14] = (byte) (this.mouseThresholdUpper & 255);
        data[15] = (byte) ((this.mouseThresholdUpper >>> 8) & 255);
        return data;
    }

    public int getID() {
        return this.gID;
    }

    public int size() {
        return SIZE;
    }

    public ChannelMonitorCap(int delay, int mouseLower, int mouseHigher) {
        this.gID = Capability.CAPABILITY_CHANNEL_MONITORING;
        this.mVersion = VERSION;
        this.repeatDelay = delay;
        // 6 is STATUS_ENABLED | MOUSE_FEEDBACK_ENABLED, so both isEnabled and isMouseEnabled
        // return true.
        this.flags = 6;
        this.mouseThresholdLower = mouseLower;
        this.mouseThresholdUpper = mouseHigher;
    }

    private ChannelMonitorCap() {
        this.gID = Capability.CAPABILITY_CHANNEL_MONITORING;
    }

    public ChannelMonitorCap(byte[] data, int offset) {
        // The record's length and id bytes are not read. The id comes from the constant.
        this.gID = Capability.CAPABILITY_CHANNEL_MONITORING;
        this.mVersion = Capability.readUInt2(data, offset + 4);
        this.repeatDelay = Capability.readUInt2(data, offset + 6);
        // The flags take bytes 8 to 11, the lower threshold is read from byte 12 and the
        // upper from byte 14, matching the layout getBytes writes.
        this.flags = Capability.readUInt4(data, offset + 8);
        this.mouseThresholdLower = Capability.readUInt2(data, offset + 12);
        this.mouseThresholdUpper = Capability.readUInt2(data, offset + 14);
    }

    public boolean equals(Capability other) {
        boolean isEqual = false;
        if ((other instanceof ChannelMonitorCap) && ((ChannelMonitorCap) other).mVersion == this.mVersion && ((ChannelMonitorCap) other).repeatDelay == this.repeatDelay && ((ChannelMonitorCap) other).flags == this.flags && ((ChannelMonitorCap) other).mouseThresholdLower == this.mouseThresholdLower && ((ChannelMonitorCap) other).mouseThresholdUpper == this.mouseThresholdUpper) {
            isEqual = true;
        }
        return isEqual;
    }

    public Capability negotiate(Capability cap) {
        if (!(cap instanceof ChannelMonitorCap)) {
            return null;
        }
        // The argument is used only for the type check, and the result is built from this object's
        // values. Because the result takes version 1 and flags 6, it can differ from a peer record
        // under equals.
        return new ChannelMonitorCap(this.repeatDelay, this.mouseThresholdLower, this.mouseThresholdUpper);
    }
}
