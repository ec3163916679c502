package com.pelvaro.client.module.wd;

/**
 * ICA specific write item.
 */
public class ICAWriteItem extends WriteItem {
    /**
     * Construct an ICAWriteItem
     *
     * @param data
     *            the data to be written
     * @param offset
     *            the offset within the buffer
     * @param length
     *            the length of the write
     */
    public ICAWriteItem(byte[] data, int offset, int length) {
        super(data, offset, length);
        // Every ICA write item is flagged as needing an acknowledgement.
        ackRequired = true;
    }

}
