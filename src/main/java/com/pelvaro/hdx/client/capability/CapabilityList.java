/*
 * Holds an ordered list of capabilities and converts it to and from a block made of a 4-byte
 * header followed by capability records. It also negotiates this list against another one.
 * readWDCapabilityList chooses a parser by the 16-bit id at bytes 2-3 of each record, and
 * getWDBytes concatenates each entry's getBytes output after the header. negotiateWithClient pairs
 * entries by id, has the other list's entry negotiate with this one, and then removes equal
 * duplicates. The backing Vector stays null until the first add or a non-empty read, and every
 * method treats null as an empty list.
 */
package com.pelvaro.hdx.client.capability;

import com.pelvaro.client.module.vd.nsap.CtxNSAPContextKt;
import com.pelvaro.hdx.client.icaprofile.PropertySource;

import java.util.Enumeration;
import java.util.Vector;

public class CapabilityList {
    private Vector capList = null;

    public int size() {
        if (this.capList == null) {
            return 0;
        }
        return this.capList.size();
    }

    public void addCapability(Capability cap) {
        if (this.capList == null) {
            this.capList = new Vector();
        }
        this.capList.addElement(cap);
    }

    /**
     * Returns the first entry with a matching id, in list order. Null entries are skipped, and the
     * method returns null when nothing matches.
     */
    public Capability getCapability(int id) {
        if (this.capList == null) {
            return null;
        }
        for (int i = 0; i < this.capList.size(); i++) {
            Capability cap = (Capability) this.capList.elementAt(i);
            if (cap != null && cap.getID() == id) {
                return cap;
            }
        }
        return null;
    }

    public byte[] getWDBytes() {
        if (this.capList == null) {
            return new byte[0];
        }
        int len = 0;
        int offset = 4;
        Vector tmp = new Vector();
        for (int i = 0; i < this.capList.size(); i++) {
            byte[] capBytes = ((Capability) this.capList.elementAt(i)).getBytes();
            tmp.addElement(capBytes);
            len += capBytes.length;
        }
        byte[] data = new byte[(len + 4)];
        // Header layout: byte 0 is zero, byte 1 is the entry count, and bytes 2-3 hold 4 in
        // little-endian, the offset of the first record. A count above 255 keeps only its low
        // eight bits. Example: records of 8 and 5 bytes give a 17-byte array, with the records at
        // offsets 4 and 12.
        data[0] = (byte) 0;
        data[1] = (byte) this.capList.size();
        data[2] = (byte) 4;
        data[3] = (byte) 0;
        Enumeration e = tmp.elements();

        while (true) {
            if (!e.hasMoreElements()) {
                break;
            }
            byte[] cap = (byte[]) e.nextElement();
            int len2 = cap.length;
            System.arraycopy(cap, 0, data, offset, len2);
            offset += len2;
        }
        return data;
    }

    /**
     * Returns null rather than an empty list when this list has never held entries, so callers
     * must check the result.
     */
    public CapabilityList negotiateWithClient(CapabilityList clientCaps) {
        if (this.capList == null) {
            return null;
        }
        CapabilityList negotiatedCaps = new CapabilityList();
        createNegotiatedList(negotiatedCaps, clientCaps);
        return negotiatedCaps;
    }

    private void createNegotiatedList(CapabilityList output, CapabilityList clientCaps) {
        if (this.capList == null) {
            return;
        }
        for (int i = 0; i < this.capList.size(); i++) {
            Capability cap = (Capability) this.capList.elementAt(i);
            // clientCaps must not be null. Its own empty state is handled by getCapability
            // returning null.
            Capability cliCap = clientCaps.getCapability(cap.getID());
            if (cliCap != null) {
                // The other list's entry negotiates with this list's entry, so which side's values
                // survive depends on each class. CookieCap copies the argument, meaning this
                // list's values win. ChannelMonitorCap keeps the receiver's values, meaning the
                // client's win.
                Capability negCap = cliCap.negotiate(cap);
                if (negCap != null) {
                    output.addCapability(negCap);
                }
            }
        }
        output.removeDuplicates();
    }

    private void removeDuplicates() {
        if (this.capList == null) {
            return;
        }
        // An entry is removed only when a later one has the same id and compares equal, so same-id
        // entries with different values all stay. The inner index is stepped back after a
        // removal, so the element that slides into slot j is still checked.
        for (int i = 0; i < this.capList.size(); i++) {
            Capability cap = (Capability) this.capList.elementAt(i);
            if (cap != null) {
                for (int j = i + 1; j < this.capList.size(); j++) {
                    Capability compareCap = (Capability) this.capList.elementAt(j);
                    if (compareCap != null && cap.getID() == compareCap.getID()) {
                        if (cap.equals(compareCap)) {
                            this.capList.removeElementAt(j);
                            j--;
                        }
                        // Runs whenever ids match, whether or not anything was removed. It only
                        // shrinks the Vector's capacity.
                        this.capList.trimToSize();
                    }
                }
            }
        }
    }

    public void readWDCapabilityList(byte[] data, int offset, PropertySource props) {
        // At least the 4 header bytes must exist at offset. Otherwise the call returns without
        // changing the list.
        if (data == null || offset < 0 || offset > data.length - 4) {
            return;
        }
        byte version = data[offset + 0];
        // Masked to read as unsigned, so a count byte of 0xFF means 255 records.
        int capCount = data[offset + 1] & 255;
        if (capCount != 0) {
            // Header bytes 2-3 give the first record's position relative to offset. Example:
            // offset 10 with 4 in those bytes puts the first record at 14.
            int recordOffset = offset + Capability.readUInt2(data, offset + 2);
            // Any earlier entries are discarded here. A count of 0 leaves the existing list
            // untouched.
            this.capList = new Vector(capCount);
            for (int i = 0; i < capCount; i++) {
                // Parsing stops once fewer than 4 bytes remain for a record's length and id.
                // Entries already read are kept.
                if (recordOffset > data.length - 4) {
                    break;
                }
                Capability cap = null;
                int capLen = Capability.readUInt2(data, recordOffset);
                // A length below 4 could not cover its own header, and a length of 0 would never
                // advance recordOffset. A length running past the array end also stops the loop.
                if (capLen < 4 || capLen > data.length - recordOffset) {
                    break;
                }
                // An id with no case leaves cap null, and the record is skipped by its declared
                // length.
                switch (Capability.readUInt2(data, recordOffset + 2)) {
                    case Capability.CAPABILITY_MTU:
                        cap = new MTUCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_REDUCERS_SUPPORTED:
                        cap = new ReducerCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_SEAMLESS:
                        cap = new SeamlessCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_INTELLIMOUSE:
                        cap = new IntelliMouseCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_CHANNEL_MONITORING:
                        cap = new ChannelMonitorCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_LONG_UNICODE_USERNAME_SUPPORT:
                        cap = new LongNameCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_COOKIE:
                        cap = new CookieCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_TW2_DISK_CACHE:
                        cap = new TW2DiskCacheFixedCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_SERVER_VERSION:
                        cap = new ServerVersionCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_HIGH_THROUGHPUT:
                        cap = new HighThroughputCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_SSL_PACKET_OVERHEAD:
                        cap = new SSLOverheadCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_WD_CREDENTIALS_PASSING:
                        cap = new CredentialsCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_EUKS:
                        cap = new EUKSCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_BUFFER_RESIZE:
                        cap = new BufferResizeCap(data, recordOffset);
                        break;
                    case Capability.CAPABILITY_NSAP_SUPPORTED:
                        // When the feature flag is off, this record is skipped just like an
                        // unknown id.
                        if (CtxNSAPContextKt.isNSAPEnabledInFeatureFlag()) {
                            cap = new NSAPCapability(data, recordOffset);
                            break;
                        } else {
                            break;
                        }
                    case Capability.CAPABILITY_MTU_DISCOVERY:
                        cap = new MtuDiscoveryCapability(data, recordOffset, props);
                        break;
                    case Capability.CAPABILITY_DRIVE_MAPPING_ACCELERATION:
                        cap = new CDMAcceleratorCap(data, recordOffset);
                        break;
                }
                if (cap != null) {
                    this.capList.addElement(cap);
                }
                recordOffset += capLen;
            }
            this.capList.trimToSize();
        }
    }

    @Override
    public String toString() {
        // Delegates to Object, so the result is the class name and hash code, not the capability
        // contents.
        return super.toString();
    }
}
