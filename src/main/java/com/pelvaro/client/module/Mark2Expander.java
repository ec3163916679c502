/*
 * LZ-style decompressor over a power-of-two ring of recent output. Each expand reads a length and
 * decodes that many bytes from a little-endian bit stream: each position is predicted from a hash
 * of the three bytes before it, then either copied from that earlier match or decoded as a literal
 * through an adaptive rank table. A block of raw bytes follows, and extract reports everything new
 * as one or two slices of the shared array. init must run first.
 */
package com.pelvaro.client.module;

public class Mark2Expander extends BufferExpander {
    private static final int CONTROL = 0;
    private static final int HISTORY = 16;
    private static final long INT_MASK = 0xffffffffL;
    /**
     * Code length per 3-bit class taken from the low bits of a literal code: classes 0 and 1 take
     * 4 bits, class 7 takes 10.
     */
    private static final byte[] decodingNrBits = { 4, 4, 5, 6, 7, 8, 9, 10 };
    private static final byte[] decodingIndexTable = new byte[1024];
    /**
     * Bit reservoir consumed from the low end; nrOfFutureBits counts its valid bits.
     */
    private transient int futureBits;
    private byte[][] m_Buffers;
    private int[] m_Lengths;
    private int m_Mask;
    private int m_MaxLen;
    private int m_NumBuffers;
    private int[] m_Offsets;
    /**
     * m_WriteBase and m_WriteReached are running byte counts masked into ring positions; extract
     * emits their difference, and the masking stays correct after int overflow.
     */
    private int m_WriteBase;
    private int m_WriteReached;
    private transient int nrOfFutureBits;
    /**
     * Layout: header bytes 0-15 (0 first-call flag, 1 hash shift, 4-7 hash mask, 8-11 a word from
     * the stream), the ring from 16, then a value-to-rank table at Lookup and a rank-to-value
     * table at ReverseLookup, 256 bytes each.
     */
    private byte[] bigArray = null;
    private int Lookup = -1;
    private int ReverseLookup = -1;
    private int HistoryLength = -1;
    private int LookupLength = -1;
    /**
     * Per bucket, the three-byte context XORed with the ring position last seen under it.
     */
    private long[] hashes = null;
    private final transient int[] startOffsets = new int[2];
    private final transient int[] endOffsets = new int[2];

    @Override
    public byte[][] buffers() {
        return this.m_Buffers;
    }

    /**
     * With a 4096-byte ring, base position 4000 and 300 new bytes give slices (4016, 96) and (16,
     * 204), offsets shifted past the header.
     */
    private void extract() {
        int nrBytes = this.m_WriteReached - this.m_WriteBase;
        if (nrBytes == 0) {
            this.m_NumBuffers = 0;
            return;
        }
        int offset = this.m_Mask & this.m_WriteBase;
        if (offset + nrBytes <= this.HistoryLength) {
            this.m_NumBuffers = 1;
            this.m_Offsets[0] = offset + 16;
            this.m_Lengths[0] = nrBytes;
        } else {
            this.m_NumBuffers = 2;
            int part1 = this.HistoryLength - offset;
            this.m_Offsets[0] = offset + 16;
            this.m_Lengths[0] = part1;
            this.m_Offsets[1] = 16;
            this.m_Lengths[1] = nrBytes - part1;
        }
        this.m_WriteBase += nrBytes;
    }

    /**
     * Little-endian; the top byte needs no mask because its sign bits shift out.
     */
    private static final int load_int(byte[] src, int offset) {
        return ((src[offset] & 0xff) | (src[offset + 1] & 0xff) << 8 | (src[offset + 2] & 0xff) << 16 | src[offset + 3] << 24);
    }

    private static final int load_ushort(byte[] src, int offset) {
        return ((src[offset] & 0xff) | (src[offset + 1] & 0xff) << 8);
    }

    private static final void store_ulong(byte[] dest, int offset, long value) {
        dest[offset] = (byte) value;
        value >>>= 8;
        dest[offset + 1] = (byte) value;
        value >>>= 8;
        dest[offset + 2] = (byte) value;
        value >>>= 8;
        dest[offset + 3] = (byte) value;
    }

    @Override
    public int expand(byte[] src, int offset, int srcSize) {
        int index = offset;
        this.m_Mask = this.HistoryLength - 1;

        int srcLength = src.length;
        // Only the first call after init reads a four-byte word before the first length, keeping
        // it in header bytes 8-11.
        if (this.bigArray[0] == 0) {
            store_ulong(this.bigArray, 8, load_int(src, index));
            index += 4;
            this.bigArray[0] = 1;
        }

        int shift = this.bigArray[1] & 0xff;
        int HASHLENGTH_1 = load_int(this.bigArray, 4);
        // This local shadows the field: it starts from that header word, grows by one per byte
        // produced in this call, and bounds match distances below.
        int HistoryLength = load_int(this.bigArray, 8);
        int encodedLength = load_ushort(src, index);
        index += 2;
        int nextEntry = (this.m_WriteReached & this.m_Mask);
        int end = (nextEntry + encodedLength) & this.m_Mask;
        int nrOffsets;
        // The target range splits at the ring end: with 4096 bytes, start 4000 and length 200 give
        // [4016, 4112) and [16, 120).
        if (nextEntry <= end) {
            this.startOffsets[0] = nextEntry + 16;
            this.endOffsets[0] = end + 16;
            nrOffsets = 1;
        } else {
            this.startOffsets[0] = nextEntry + 16;
            this.endOffsets[0] = this.HistoryLength + 16;
            this.startOffsets[1] = 16;
            this.endOffsets[1] = end + 16;
            nrOffsets = 2;
        }
        this.futureBits = 0;
        this.nrOfFutureBits = 0;
        for (int i = 0; i < nrOffsets; i++) {
            nextEntry = this.startOffsets[i];
            end = this.endOffsets[i];
            while (nextEntry < end) {
                int nrBits;
                int decodeIndex;
                // Two bytes, low first, are added whenever fewer than 16 bits remain, enough for
                // the flag and first length fields.
                if (this.nrOfFutureBits < 16) {
                    this.futureBits |= ((src[index++] & 0xff) | (src[index++] & 0xff) << 8) << this.nrOfFutureBits;
                    this.nrOfFutureBits += 16;
                }
                // The context is the three bytes before nextEntry, with the earliest byte of the
                // loaded word masked off; at the ring start this reads header bytes 12-15.
                long hash = load_int(this.bigArray, nextEntry - 4) & 0xffffff00L;
                int hashBucket = (int) ((((hash >>> 8) ^ (hash >>> shift)) & HASHLENGTH_1)) & 0xffffffff;
                // XOR with the stored entry cancels a matching context and leaves the earlier
                // position; a mismatch leaves context bits set, which the range check rejects
                // unless they all fall within the mask.
                int matchPos = (int) ((hash ^ this.hashes[hashBucket]) & INT_MASK);
                // The bucket is updated before the match is used, so the next occurrence of this
                // context points here.
                this.hashes[hashBucket] = hash ^ (nextEntry - 16);
                boolean expanded = false;
                if ((matchPos & INT_MASK) <= (this.m_Mask & INT_MASK)) {
                    int offs = (nextEntry - 16) - matchPos;
                    // offs is the match distance; a candidate counts only if distance minus one,
                    // taken mod the ring size, is below the running count.
                    if ((((offs - 1) & this.m_Mask)) < HistoryLength) {
                        nrBits = this.futureBits & 1;
                        this.futureBits >>>= 1;
                        this.nrOfFutureBits--;
                        // A set flag means a copy, whose length uses widening fields: 2 bits give
                        // 1-3, value 3 escapes to 3 bits for 4-10, 7 to 5 bits for 11-41, 31 to 8
                        // bits for 42-296, 255 to a raw 16-bit length. Flag 1, then 3, then 2
                        // gives 6.
                        if (nrBits != 0) {
                            nrBits = this.futureBits & 3;
                            this.futureBits >>>= 2;
                            this.nrOfFutureBits -= 2;
                            if (nrBits < 3) {
                                nrBits++;
                            } else {
                                nrBits = this.futureBits & 7;
                                this.futureBits >>>= 3;
                                this.nrOfFutureBits -= 3;
                                if (nrBits < 7) {
                                    nrBits += 4;
                                } else {
                                    nrBits = this.futureBits & 31;
                                    this.futureBits >>>= 5;
                                    this.nrOfFutureBits -= 5;
                                    if (nrBits < 31) {
                                        nrBits += 11;
                                    } else {
                                        if (this.nrOfFutureBits < 16) {
                                            this.futureBits |= ((src[index++] & 0xff) | (src[index++] & 0xff) << 8) << this.nrOfFutureBits;
                                            this.nrOfFutureBits += 16;
                                        }
                                        nrBits = this.futureBits & 255;
                                        this.futureBits >>>= 8;
                                        this.nrOfFutureBits -= 8;
                                        if (nrBits < 255) {
                                            nrBits += 42;
                                        } else {
                                            if (this.nrOfFutureBits < 16) {
                                                this.futureBits |= ((src[index++] & 0xff) | (src[index++] & 0xff) << 8) << this.nrOfFutureBits;
                                                this.nrOfFutureBits += 16;
                                            }
                                            nrBits = this.futureBits & 65535;
                                            this.futureBits >>>= 16;
                                            this.nrOfFutureBits -= 16;
                                        }
                                    }
                                    if (this.nrOfFutureBits < 16) {
                                        this.futureBits |= ((src[index++] & 0xff) | (src[index++] & 0xff) << 8) << this.nrOfFutureBits;
                                        this.nrOfFutureBits += 16;
                                    }
                                }
                            }
                            HistoryLength += nrBits;
                            // A byte-by-byte copy lets a distance shorter than the length repeat a
                            // pattern; distance 1 repeats one byte.
                            for (; nrBits > 0; nextEntry++) {
                                this.bigArray[nextEntry] = this.bigArray[nextEntry - offs];
                                nrBits--;
                            }
                            // A copy reaching the segment end ends it; otherwise a literal is
                            // decoded right after it in the same step.
                            if (nextEntry >= end) {
                                expanded = true;
                            }
                        }
                    }
                }
                if (!expanded) {
                    // The low 3 bits of a 10-bit peek pick a class and the next bits a rank; class
                    // 2 then bits 11 give rank 7 and use 5 bits.
                    decodeIndex = (this.futureBits & 1023);
                    nrBits = decodingNrBits[decodeIndex & 7] & 0xff;
                    decodeIndex = decodingIndexTable[decodeIndex] & 0xff;
                    this.futureBits >>>= nrBits;
                    this.nrOfFutureBits -= nrBits;
                    nrBits = this.ReverseLookup;
                    byte valueL = this.bigArray[nrBits + decodeIndex];
                    int swapIndex = decodeIndex >>> 1;
                    this.bigArray[nextEntry++] = (byte) (valueL & 0xff);
                    HistoryLength++;
                    byte valueH = this.bigArray[nrBits + swapIndex];
                    // move the decoded symbol one step towards the front of the table
                    this.bigArray[nrBits + decodeIndex] = (byte) ((valueH & 0xff));
                    this.bigArray[nrBits + swapIndex] = valueL;
                    // The value-to-rank table stays the inverse of the rank table after the swap;
                    // rank 6 swaps with rank 3, rank 0 with itself.
                    int nrBit = this.Lookup;
                    this.bigArray[nrBit + ((valueH & 0xff))] = (byte) (decodeIndex & 0xff);
                    this.bigArray[nrBit + ((valueL & 0xff))] = (byte) (swapIndex & 0xff);
                }
            }
        }
        // Whole unused 16-bit words are handed back; 20 leftover bits move index back 2 bytes.
        index -= (this.nrOfFutureBits >>> 4) << 1;
        this.m_WriteReached += encodedLength;
        // A second length prefixes raw bytes copied straight into the ring.
        encodedLength = load_ushort(src, index);
        index += 2;
        int startCopy = index;
        index += encodedLength;
        nrOffsets = this.bigArray.length;
        while (startCopy < index) {
            this.bigArray[(this.m_Mask & this.m_WriteReached) + 16] = (byte) (src[startCopy++] & 0xff);
            this.m_WriteReached++;
        }
        extract();
        return this.m_NumBuffers;
    }

    @Override
    public void init(int bppHistoryLengthLog2, int maxDataBits) {
        // log2 size 12 gives a 4096-byte ring and 512 hash buckets; the data limit is capped at
        // half the ring.
        this.HistoryLength = 1 << bppHistoryLengthLog2;
        int bits = bppHistoryLengthLog2 - 3;
        int maxLen = this.HistoryLength >> 1;
        this.m_MaxLen = maxDataBits;
        if (this.m_MaxLen > maxLen) {
            this.m_MaxLen = maxLen;
        }
        // A fresh array also clears the first-call flag, so the next expand reads the header word
        // again.
        this.bigArray = new byte[this.HistoryLength + 16 + 256 + 256];
        this.hashes = new long[1 << bits];
        // The shift is 32 minus the bucket bits, forced odd: 9 bits give 23.
        this.bigArray[1] = (byte) (32 - bits);
        this.bigArray[1] = (byte) (this.bigArray[1] | 1);
        store_ulong(this.bigArray, 4, ((1 << bits) - 1));
        this.m_Mask = this.HistoryLength - 1;
        this.m_WriteBase = CONTROL;
        this.m_WriteReached = CONTROL;
        this.m_NumBuffers = CONTROL;
        this.m_Buffers = new byte[2][];
        // Both slice buffers alias this one array, so every reported offset indexes into it.
        this.m_Buffers[CONTROL] = (this.m_Buffers[1] = this.bigArray);
        this.m_Offsets = new int[2];
        this.m_Lengths = new int[2];
        this.Lookup = this.HistoryLength + 16;
        this.LookupLength = 256;
        this.ReverseLookup = this.Lookup + 256;
        for (int i = CONTROL; i < 256; i++) {
            this.bigArray[this.Lookup + i] = (byte) i;
            this.bigArray[this.ReverseLookup + i] = (byte) i;
        }
    }

    @Override
    public int[] lengths() {
        return this.m_Lengths;
    }

    @Override
    public int[] offsets() {
        return this.m_Offsets;
    }

    static {
        // Each group of eight covers one 3-bit class: class k from 1 up maps k further bits to
        // ranks 2^k to 2^(k+1)-1, and class 0 maps one bit to ranks 0-1.
        int i = 0;
        for (int srcBits = 0; srcBits < 128; srcBits++) {
            decodingIndexTable[i++] = (byte) (srcBits & 1);
            decodingIndexTable[i++] = (byte) ((srcBits & 1) | 2);
            decodingIndexTable[i++] = (byte) ((srcBits & 3) | 4);
            decodingIndexTable[i++] = (byte) ((srcBits & 7) | 8);
            decodingIndexTable[i++] = (byte) ((srcBits & 15) | 16);
            decodingIndexTable[i++] = (byte) ((srcBits & 31) | 32);
            decodingIndexTable[i++] = (byte) ((srcBits & 63) | 64);
            decodingIndexTable[i++] = (byte) (srcBits | 128);
        }
    }
}
