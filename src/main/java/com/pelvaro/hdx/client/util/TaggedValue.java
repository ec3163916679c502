package com.pelvaro.hdx.client.util;

/**
 * Pairs an integer tag with an arbitrary payload object.
 */
public final class TaggedValue {
    /**
     * The payload may be any object, including null, and the tag is kept exactly as given.
     */
    private Object payload;
    private int tag;

    public TaggedValue(int objectId, Object value) {
        this.payload = value;
        this.tag = objectId;
    }

    public int getTag() {
        return tag;
    }

    public Object getPayload() {
        return payload;
    }
}
