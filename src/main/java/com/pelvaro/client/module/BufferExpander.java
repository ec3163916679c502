/*
 * Decompressor contract: expand returns a slice count, which buffers, offsets and lengths then
 * describe.
 */
package com.pelvaro.client.module;

abstract class BufferExpander {

    public abstract byte[][] buffers();

    public abstract int expand(byte[] bytes, int i, int j);

    public abstract void init(int i, int j);

    public abstract int[] lengths();

    public abstract int[] offsets();
}
