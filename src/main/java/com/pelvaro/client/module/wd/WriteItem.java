/*
 * Tracks one slice of a byte array queued for virtual-channel output by an offset and a length,
 * which advance as parts are consumed. The copy-or-compress action starts undecided at -1 and is
 * set through setV3Action, while partial records whether any of the slice has already been taken.
 */
package com.pelvaro.client.module.wd;

public abstract class WriteItem extends VirtualQueueItem
{
    private static final int ACTION_COPY = 0;
    private static final int ACTION_COMPRESS = 1;
    /**
     * Starting value of v3Action, meaning no copy-or-compress decision yet; setV3Action cannot set
     * it back.
     */
    private static final int ACTION_CHECK = -1;
    private byte[] buffer;
    private int offset;
    private int length;
    private int v3Action;
    private boolean partial;
    protected int initialOffset;
    
    WriteItem(final byte[] buffer, final int offset, final int length) {
        super();
        this.buffer = buffer;
        this.offset = offset;
        this.length = length;
        this.v3Action = -1;
    }
    
    /**
     * Moves the start of the remaining slice forward by n: offset 10 and length 100 become offset
     * 50 and length 60 after decrementLength(40), and the item is marked partial.
     */
    public void decrementLength(final int n) {
        this.offset += n;
        this.length -= n;
        this.partial = true;
    }
    
    public byte[] getBuffer() {
        return this.buffer;
    }
    
    public int getLength() {
        return this.length;
    }
    
    public int getOffset() {
        return this.offset;
    }
    
    public boolean getPartial() {
        return this.partial;
    }
    
    public int getV3Action() {
        return this.v3Action;
    }
    
    /**
     * Accepts only ACTION_COPY (0) or ACTION_COMPRESS (1). Anything else, including -1, throws
     * IllegalArgumentException and leaves the action unchanged.
     */
    public void setV3Action(final int v3Action) {
        if (v3Action != 0 && v3Action != 1) {
            throw new IllegalArgumentException("Invalid V3 action");
        }
        this.v3Action = v3Action;
    }
}
