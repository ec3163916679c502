/*
 * Holds one driver's capabilities keyed by id, along with a second map that decides which of them
 * are available. addCapability fills both maps. readCapabilities rebuilds the available set from a
 * peer's capability block and overwrites matching capabilities in place. negotiateWith combines
 * two lists field by field into a fresh list. writeCapabilities emits every available capability,
 * using the header layout chosen by Format. getCapability and writeCapabilities both go through
 * the availability map, so a capability that is stored but not marked available is neither
 * returned nor written.
 */
package com.pelvaro.client.module.vd;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.hdx.client.util.HexIntValue;
import com.pelvaro.hdx.client.util.IntHashtable;
import com.pelvaro.hdx.client.util.OffsetPatchStream;

import java.io.IOException;
import java.util.Enumeration;

/**
 * The list of capabilities for a single virtual driver.
 *
 */
public final class VDCapabilityList implements Cloneable {
    /**
     * Every capability added, keyed by id; readCapabilities writes into these same objects, so
     * anyone holding one sees its values change.
     */
    private IntHashtable capabilities = new IntHashtable();

    /**
     * Maps an id to Boolean.TRUE when that capability is usable; an id missing here is hidden from
     * getCapability and writeCapabilities even though it stays in capabilities.
     */
    private IntHashtable availableCapabilities = new IntHashtable();

    /**
     * Get the available capabilities map.
     * 
     * @return The available capabilities map.
     */
    public IntHashtable GetAvailableCaps() {
        // Returns the live map, not a copy, so changes made by the caller alter what this list
        // reports as available.
        return availableCapabilities;
    }

    public void addCapability(VDCapability c) {
        int id = c.getId();
        // Marks the capability available at once, so it is returned and written until
        // readCapabilities or removeCapability changes that.
        capabilities.put(id, c);
        availableCapabilities.put(id, Boolean.TRUE);
    }

    public Object clone() {
        VDCapabilityList other = new VDCapabilityList();
        for (Enumeration<?> c = capabilities.elements(); c.hasMoreElements();) {
            VDCapability v = (VDCapability) c.nextElement();
            // Each capability is cloned, so the copy's field bytes are independent of this list's.
            other.addCapability((VDCapability) v.clone());
            other.availableCapabilities.remove(v.getId());
        }

        return other;
    }

    /**
     * Gets the capability identified by id. If the capability is not available,
     * return null.
     * 
     * @param id
     *            of capability
     * @return null if not available, otherwise the capability.
     */
    public VDCapability getCapability(int id) {
        // Null here covers ids never added, ids removed, and ids absent from the last block read
        // by readCapabilities.
        Object availability = availableCapabilities.get(id);
        if (availability == null || !((Boolean) availability).booleanValue()) {
            return null;
        }
        return (VDCapability) capabilities.get(id);
    }

    public VDCapabilityList negotiateWith(VDCapabilityList other) {
        final IntHashtable otherAvailableCaps = other.availableCapabilities;
        final IntHashtable otherCaps = other.capabilities;

        // Iterates the other list's available ids; this list's own availability is not checked,
        // only whether it stores a capability with that id.
        final Enumeration<?> currentCaps = otherAvailableCaps.keys();
        final VDCapabilityList negotiatedCaps = new VDCapabilityList();
        while (currentCaps.hasMoreElements()) {
            int capType =
                ((HexIntValue) currentCaps.nextElement()).getValue();
            VDCapability mine = (VDCapability) capabilities.get(capType);
            VDCapability theirs = (VDCapability) otherCaps.get(capType);
            // Ids held by only one side are dropped; each match is combined per field by
            // VDCapability.negotiate (minimum, bitwise and, or logical and) and added as
            // available.
            if (mine != null && theirs != null) {
                negotiatedCaps.addCapability(mine.negotiate(theirs));
            }
        }

        return negotiatedCaps;
    }

    public void readCapabilities(ReadStream in, int capsHeaderLength, Format format)
            throws IOException {
        // Cleared first so that, after reading, only ids both present in this block and known to
        // this list are available.
        availableCapabilities.clear();
        int capCount = 0;
        int capsTotalLength = 0;
        // SIZE_FIRST header is a pad byte, a count byte, then a 2-byte total length; SIZE_SECOND
        // is a 2-byte total length, a count byte, then a pad byte.
        if (format == Format.SIZE_FIRST) {
            in.readUInt1();
            capCount = in.readUInt1();
            capsTotalLength = in.readUInt2();
        } else if (format == Format.SIZE_SECOND) {
            capsTotalLength = in.readUInt2();
            capCount = in.readUInt1();
            in.readByte();
        }

        // Removes the 4-byte header just read, then skips whatever exceeds capsHeaderLength; for
        // example, a total of 20 with capsHeaderLength 12 gives 16 - 12 = 4 bytes skipped before
        // the first entry.
        capsTotalLength -= 4;
        int skipLength = capsTotalLength - capsHeaderLength;

        if (skipLength > 0) {
            in.skipBytes(skipLength);
        }

        for (int i = 0; i < capCount; i++) {
            int capSize = 0;
            int capId = -1;
            // Each entry header is 4 bytes: SIZE_FIRST has a 2-byte size then a 2-byte id, while
            // SIZE_SECOND has a 2-byte id, a 1-byte size and a pad byte.
            if (format == Format.SIZE_FIRST) {
                capSize = in.readUInt2();
                capId = in.readUInt2();
            } else if (format == Format.SIZE_SECOND) {
                capId = in.readUInt2();
                capSize = in.readUInt1();
                in.readByte();
            }

            VDCapability cap = (VDCapability)capabilities.get(capId);
            // Known ids are read into the stored capability and marked available; unknown ids are
            // skipped by their size minus the 4-byte entry header, so a size of 10 skips 6 body
            // bytes.
            if (cap != null) {
                cap.readCapability(capId, in, capSize);
                availableCapabilities.put(capId, Boolean.TRUE);
            } else {
                VDCapability.skipCapabilityBody(in, capSize);
            }
        }
    }

    public VDCapability removeCapability(int id) {
        // Clears the id from both maps, so it can no longer be returned, negotiated from this
        // side, or written.
        availableCapabilities.remove(id);
        return (VDCapability) capabilities.remove(id);
    }

    /**
     * Writes the capability header bytes and each supported capability to the stream.
     * @see VDCapability#writeCapability(OffsetPatchStream, Format)
     * 
     * @param out
     *            the output stream.
     */
    public void writeCapabilities(OffsetPatchStream out, Format format) {
        // Entries are written to a separate stream first, so the count and byte length are known
        // before the header is built.
        final OffsetPatchStream bodyStream = new OffsetPatchStream();

        /* 1) Write all the cap entries */
        int totalCaps = 0;
        // totalCaps grows by one per available id, giving the count written into the header.
        for (final Enumeration<?> capTypes = availableCapabilities.keys(); capTypes
                .hasMoreElements(); totalCaps++) {
            final int type =
                ((HexIntValue) capTypes.nextElement()).getValue();
            VDCapability cap =
                getCapability(type);
            cap.writeCapability(bodyStream, format);
        }

        final byte[] capHeaderStreamBytes = bodyStream.toByteArray();

        /* 2) Capability header */
        final OffsetPatchStream headerStream = new OffsetPatchStream();
        // Byte order mirrors the two layouts readCapabilities parses, with addLongFixup given the
        // entry bytes in the total-length position.
        if (format == Format.SIZE_FIRST) {
            headerStream.write(0);  /* Pad byte */
            headerStream.write(totalCaps);
            headerStream.addLongFixup(capHeaderStreamBytes);
        } else {
            headerStream.addLongFixup(capHeaderStreamBytes);
            headerStream.write(totalCaps);
            headerStream.write(0);  /* Pad byte */
        }

        out.write(headerStream.toByteArray());
    }

    /**
     * Selects the header layout for both reading and writing; instances are compared by identity,
     * and the private constructor limits them to these two constants.
     */
    public static final class Format {
        private Format() {}
        public static final Format SIZE_FIRST = new Format();
        public static final Format SIZE_SECOND = new Format();
    }
}
