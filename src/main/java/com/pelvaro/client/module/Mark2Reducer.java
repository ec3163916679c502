/*
 * Compresses a byte stream into a self-describing block using a sliding history window. reduce
 * first has setup copy the new input into a ring buffer inside bigArray. It then walks the span
 * not yet coded, coding a match against an earlier position found through a hash of the three
 * preceding bytes, or else coding the byte by its rank in an adaptive table. Bits are packed least
 * significant first into 16-bit little-endian words by add_bits. init must run before reduce,
 * because it sizes bigArray and the hash table and writes the control block that reduce reads
 * back.
 */
package com.pelvaro.client.module;

import com.pelvaro.client.module.wd.HighThroughputContext;
import com.pelvaro.client.module.wd.VirtualWriteQueue;
import com.pelvaro.client.module.wd.WDContext;

public class Mark2Reducer
  extends BufferReducer
{
  /**
   * Start of the 16-byte control block in bigArray; History begins right after it, which keeps the
   * four-byte read at pos - 4 in reduce inside the array even at the first history byte.
   */
  private int Control = 0;
  private int History = 16;
  /**
   * Set by init to 1 << historyBits; the Lookup table starts directly after the history, and
   * ReverseLookup 256 bytes after that.
   */
  private int HistoryLength = -1;
  /**
   * Lookup maps a byte value to its current rank and ReverseLookup maps a rank back to its byte;
   * init makes both identity tables and the literal coder keeps them inverse to each other.
   */
  private int Lookup = -1;
  private int ReverseLookup = -1;
  private int LookupLength = -1;
  
  /**
   * Indexed by a literal's rank; reduce uses each entry's low four bits as the bit count and the
   * remaining upper bits as the code to emit.
   */
  private static final short[] EncodingTable = {
    (short)4, (short)132, (short)20, (short)148, (short)37, (short)165, (short)293, (short)421,
    (short)54, (short)182, (short)310, (short)438, (short)566, (short)694, (short)822, (short)950,
    (short)71, (short)199, (short)327, (short)455, (short)583, (short)711, (short)839, (short)967,
    (short)1095, (short)1223, (short)1351, (short)1479, (short)1607, (short)1735, (short)1863, (short)1991,
    (short)88, (short)216, (short)344, (short)472, (short)600, (short)728, (short)856, (short)984,
    (short)1112, (short)1240, (short)1368, (short)1496, (short)1624, (short)1752, (short)1880, (short)2008,
    (short)2136, (short)2264, (short)2392, (short)2520, (short)2648, (short)2776, (short)2904, (short)3032,
    (short)3160, (short)3288, (short)3416, (short)3544, (short)3672, (short)3800, (short)3928, (short)4056,
    (short)105, (short)233, (short)361, (short)489, (short)617, (short)745, (short)873, (short)1001,
    (short)1129, (short)1257, (short)1385, (short)1513, (short)1641, (short)1769, (short)1897, (short)2025,
    (short)2153, (short)2281, (short)2409, (short)2537, (short)2665, (short)2793, (short)2921, (short)3049,
    (short)3177, (short)3305, (short)3433, (short)3561, (short)3689, (short)3817, (short)3945, (short)4073,
    (short)4201, (short)4329, (short)4457, (short)4585, (short)4713, (short)4841, (short)4969, (short)5097,
    (short)5225, (short)5353, (short)5481, (short)5609, (short)5737, (short)5865, (short)5993, (short)6121,
    (short)6249, (short)6377, (short)6505, (short)6633, (short)6761, (short)6889, (short)7017, (short)7145,
    (short)7273, (short)7401, (short)7529, (short)7657, (short)7785, (short)7913, (short)8041, (short)8169,
    (short)122, (short)250, (short)378, (short)506, (short)634, (short)762, (short)890, (short)1018,
    (short)1146, (short)1274, (short)1402, (short)1530, (short)1658, (short)1786, (short)1914, (short)2042,
    (short)2170, (short)2298, (short)2426, (short)2554, (short)2682, (short)2810, (short)2938, (short)3066,
    (short)3194, (short)3322, (short)3450, (short)3578, (short)3706, (short)3834, (short)3962, (short)4090,
    (short)4218, (short)4346, (short)4474, (short)4602, (short)4730, (short)4858, (short)4986, (short)5114,
    (short)5242, (short)5370, (short)5498, (short)5626, (short)5754, (short)5882, (short)6010, (short)6138,
    (short)6266, (short)6394, (short)6522, (short)6650, (short)6778, (short)6906, (short)7034, (short)7162,
    (short)7290, (short)7418, (short)7546, (short)7674, (short)7802, (short)7930, (short)8058, (short)8186,
    (short)8314, (short)8442, (short)8570, (short)8698, (short)8826, (short)8954, (short)9082, (short)9210,
    (short)9338, (short)9466, (short)9594, (short)9722, (short)9850, (short)9978, (short)10106, (short)10234,
    (short)10362, (short)10490, (short)10618, (short)10746, (short)10874, (short)11002, (short)11130, (short)11258,
    (short)11386, (short)11514, (short)11642, (short)11770, (short)11898, (short)12026, (short)12154, (short)12282,
    (short)12410, (short)12538, (short)12666, (short)12794, (short)12922, (short)13050, (short)13178, (short)13306,
    (short)13434, (short)13562, (short)13690, (short)13818, (short)13946, (short)14074, (short)14202, (short)14330,
    (short)14458, (short)14586, (short)14714, (short)14842, (short)14970, (short)15098, (short)15226, (short)15354,
    (short)15482, (short)15610, (short)15738, (short)15866, (short)15994, (short)16122, (short)16250, (short)16378
  };
  /**
   * Holds the length code staged by remember_bits until reduce passes it to add_bits.
   */
  private transient long rememberedBits;
  private transient int nrOfRememberedBits;
  /**
   * Bit accumulator filled from bit nrOfPendingBits upward; add_bits writes its low 16 bits out
   * whenever at least 16 are pending.
   */
  private transient long pendingBits;
  private transient int nrOfPendingBits;
  /**
   * Single backing array laid out as control block, history ring of HistoryLength bytes, then the
   * Lookup and ReverseLookup tables of 256 bytes each.
   */
  private byte[] bigArray = null;
  /**
   * Each slot stores a history position XORed with the three-byte key that hashed there; XORing
   * with the current key gives that position back when the keys agree, and other results are
   * filtered by the candidate <= m_Mask test and the byte comparison.
   */
  private long[] HashTable = null;
  private int m_Mask;
  /**
   * Absolute stream counts, masked with m_Mask to index the ring: m_WriteBase is the first byte
   * not yet coded, m_WriteReached is one past the last byte copied in by setup.
   */
  private int m_WriteBase;
  private int m_WriteReached;
  private int m_NumBuffers;
  private byte[][] m_Buffers;
  private int[] m_Offsets;
  private int[] m_Lengths;
  private int m_MaxLen;
  /**
   * Reused on each call to hold the one or two history ranges that make up the span still to be
   * coded.
   */
  private final transient int[] startOffsets = new int[2];
  private final transient int[] endOffsets = new int[2];
  
  /**
   * Requires bits to have nothing set at or above bitCount, since they are ORed in, and writes at
   * most one 16-bit word per call. Example: with 10 bits pending, adding 11 gives 21, so the low
   * 16 are stored and 5 stay pending.
   */
  private int add_bits(byte[] out, int bitCount, long bits, int outPos)
  {
    this.pendingBits = (this.pendingBits | bits << this.nrOfPendingBits);
    this.nrOfPendingBits += bitCount;
    if (this.nrOfPendingBits >= 16)
    {
      store_ushort(out, outPos, (short)(int)(this.pendingBits & 0xFFFFL));
      outPos += 2;
      this.pendingBits >>>= 16;
      this.nrOfPendingBits -= 16;
    }
    return outPos;
  }
  
  /**
   * Emits a 0 bit by raising the count alone, which relies on the accumulator holding zeros above
   * the pending bits; it never writes a word, leaving that to the next add_bits call.
   */
  private void add_zero_bit()
  {
    this.nrOfPendingBits += 1;
  }
  
  /**
   * Reads four bytes little-endian as a non-negative long; store_ulong writes the low 32 bits back
   * in the same order.
   */
  private long load_ulong(byte[] buffer, int offset)
  {
    long value = buffer[offset] & 0xFF | (long)(buffer[(offset + 1)] & 0xFF) << 8;
    return value | (long)(buffer[(offset + 2)] & 0xFF) << 16 | (long)(buffer[(offset + 3)] & 0xFF) << 24;
  }
  
  /**
   * Stages a length code so reduce can emit it with a single add_bits call after choosing among
   * the length tiers.
   */
  private void remember_bits(int bitCount, long bits)
  {
    this.rememberedBits = bits;
    this.nrOfRememberedBits = bitCount;
  }
  
  /**
   * Copies new input into the history ring at m_WriteReached modulo HistoryLength, splitting the
   * copy when it would run past the end. Example: HistoryLength 16, write position 12, 6 bytes
   * gives 4 bytes to ring slots 12 to 15 and 2 to slots 0 and 1.
   */
  private void setup(byte[] data, int offset, int length)
  {
    int writePos = this.m_WriteReached & this.m_Mask;
    if (writePos + length <= this.HistoryLength) {
      System.arraycopy(data, offset, this.bigArray, this.History + writePos, length);
    } else {
      // the history is a ring buffer; wrap the rest to its start
      System.arraycopy(data, offset, this.bigArray, this.History + writePos, this.HistoryLength - writePos);
      System.arraycopy(data, offset + this.HistoryLength - writePos, this.bigArray, this.History, length - (this.HistoryLength - writePos));
    }
    this.m_WriteReached += length;
  }
  
  private void store_ulong(byte[] buffer, int offset, long value)
  {
    buffer[offset] = ((byte)(int)(value & 0xFF));
    buffer[(offset + 1)] = ((byte)(int)((value >>> 8) & 0xFF));
    buffer[(offset + 2)] = ((byte)(int)((value >>> 16) & 0xFF));
    buffer[(offset + 3)] = ((byte)(int)((value >>> 24) & 0xFF));
  }
  
  private void store_ushort(byte[] buffer, int offset, short value)
  {
    buffer[offset] = ((byte)(value & 0xFF));
    buffer[(offset + 1)] = ((byte)((value >>> 8) & 0xFF));
  }
  
  /**
   * Returns the field itself, so holders see slot 0 replaced by each later reduce.
   */
  public byte[][] buffers()
  {
    return this.m_Buffers;
  }
  
  /**
   * Derives all sizes from historyBits and caps maxLength at half the history. Example:
   * historyBits 16 and maxLength 1000 give HistoryLength 65536 and a history limit of 65536 - 1000
   * - 6 = 64530. hashBits is then 13, giving an 8192-entry hash table with mask 8191 and a stored
   * shift of 19.
   */
  @Override
  public void init(int historyBits, int maxLength)
  {
    this.HistoryLength = (1 << historyBits);
    int halfHistory = this.HistoryLength >>> 1;
    this.m_MaxLen = maxLength;
    if (maxLength > halfHistory) {
      this.m_MaxLen = halfHistory;
    }
    int historyLimit = this.HistoryLength - this.m_MaxLen - 6;
    int hashBits = historyBits - 3;
    this.bigArray = new byte[this.HistoryLength + 16 + 256 + 256];
    this.HashTable = new long[1 << hashBits];
    // control block: [0] header written flag, [1] hash shift, [4] hash mask, [8] history limit
    this.bigArray[(this.Control + 1)] = ((byte)(0x20 - hashBits | 0x1));
    store_ulong(this.bigArray, this.Control + 4, (1 << hashBits) - 1);
    store_ulong(this.bigArray, this.Control + 8, historyLimit);
    this.m_Mask = (this.HistoryLength - 1);
    this.m_WriteBase = 0;
    this.m_WriteReached = 0;
    this.m_NumBuffers = 0;
    // Until the first reduce both buffer slots expose bigArray itself; reduce later replaces only
    // slot 0.
    this.m_Buffers = new byte[2][];
    this.m_Buffers[1] = this.bigArray;
    this.m_Buffers[0] = this.bigArray;
    this.m_Offsets = new int[2];
    this.m_Lengths = new int[2];
    this.Lookup = (this.History + this.HistoryLength);
    this.LookupLength = 256;
    this.ReverseLookup = (this.Lookup + 256);
    // Every byte starts at the rank equal to its own value.
    int n = 0;
    while (n < 256)
    {
      this.bigArray[(this.Lookup + n)] = ((byte)n);
      this.bigArray[(this.ReverseLookup + n)] = ((byte)n);
      n++;
    }
  }
  
  public int[] lengths()
  {
    return this.m_Lengths;
  }
  
  public int[] offsets()
  {
    return this.m_Offsets;
  }
  
  /**
   * Codes everything from m_WriteBase to the new end of input and returns 1 as the count of
   * published buffers; the last three parameters are not read. The block holds a 4-byte history
   * limit (first call only), a 2-byte count of bytes coded in the bit stream, the stream's words,
   * a 2-byte raw count, then the raw bytes.
   */
  public synchronized int reduce(byte[] data, int offset, int length, int reserved1, int reserved2, boolean reservedFlag)
  {
    setup(data, offset, length);
    int outSize = Math.max(length * 5, 10);
    byte[] out = new byte[outSize];
    int writeBase = this.m_WriteBase;
    int writeReached = this.m_WriteReached;
    int hashShift = 0xFF & this.bigArray[(this.Control + 1)];
    int hashMask = (int)load_ulong(this.bigArray, this.Control + 4);
    int historyLimit = (int)load_ulong(this.bigArray, this.Control + 8);
    int startPos = writeBase & this.m_Mask;
    int endPos = writeReached & this.m_Mask;
    // Example: HistoryLength 16, writeBase 10 and writeReached 20 give startPos 10 and endPos 4,
    // so the ranges are 26 to 32 and 16 to 20 in bigArray. A pending span of exactly HistoryLength
    // bytes makes startPos equal endPos and is treated as one empty range.
    int segmentCount;
    if (startPos <= endPos)
    {
      this.startOffsets[0] = (startPos + this.History);
      this.endOffsets[0] = (endPos + this.History);
      segmentCount = 1;
    }
    else
    {
      this.startOffsets[0] = (startPos + this.History);
      this.endOffsets[0] = (this.HistoryLength + this.History);
      this.startOffsets[1] = (0 + this.History);
      this.endOffsets[1] = (endPos + this.History);
      segmentCount = 2;
    }
    // Keeps the coding loop 12 bytes short of the end so the final partial word and the raw-count
    // field still fit.
    int outLimit = outSize - 12;
    int headerPos = 0;
    // Only the first block after init carries the 4-byte history limit; the flag byte set here
    // makes later calls skip it.
    if ((0xFF & this.bigArray[(this.Control + 0)]) == 0)
    {
      store_ulong(out, 0, historyLimit);
      this.bigArray[(this.Control + 0)] = ((byte)1);
      headerPos += 4;
    }
    // Two bytes at headerPos are reserved for the coded-byte count, filled in after the loop; the
    // accumulator is reset so no bits carry over between calls.
    int outPos = headerPos + 2;
    this.nrOfPendingBits = 0;
    this.pendingBits = 0L;
    int consumed = writeBase;
    int segment = 0;
    segments:
    while (segment < segmentCount)
    {
      int segmentStart = this.startOffsets[segment];
      int segmentEnd = this.endOffsets[segment];
      // Output position at range start plus 10 bytes of slack is the baseline for the growth check
      // after each chunk.
      int outCheckBase = outPos + 10;
      int pos = segmentStart;
      while (true)
      {
        // Coding runs in chunks of up to 100 output bytes so the growth check runs regularly; the
        // limit is tested before each byte, so a chunk can end slightly past it.
        int chunkLimit = outPos + 100;
        if (chunkLimit > outLimit) {
          chunkLimit = outLimit;
        }
        while (pos < segmentEnd)
        {
          if (outPos >= chunkLimit) {
            break;
          }
          // The key is the three bytes before pos, held in bits 8 to 31; the byte at pos - 4 is
          // masked away.
          long key = load_ulong(this.bigArray, pos - 4) & 0xFFFFFF00;
          // hashShift comes from init as 32 - hashBits with bit 0 forced on, folding the high key
          // bits onto the low ones before masking to the table size.
          int hashIndex = (int)(key >>> 8 ^ key >>> hashShift) & hashMask;
          // Only positions where a code starts are inserted; bytes covered by a match are never
          // hashed.
          long candidate = (this.HashTable[hashIndex] & 0xFFFFFFFF) ^ key;
          int historyPos = pos - this.History;
          this.HashTable[hashIndex] = historyPos ^ key;
          // A flag is emitted only when a candidate passes both tests: every match code has bit 0
          // set, and add_zero_bit supplies the 0 when the first byte differs. Without a candidate,
          // the literal is coded with no flag.
          if (candidate <= this.m_Mask)
          {
            int distance = historyPos - (int)candidate;
            // The window test compares distance - 1, wrapped into the ring, against historyLimit;
            // this local copy rises by one per byte coded in this call.
            if ((distance - 1 & this.m_Mask) < historyLimit) {
              if ((0xFF & this.bigArray[(pos - distance)]) == (0xFF & this.bigArray[pos]))
              {
                int matchEnd = 1 + pos;
                // Extends the match one byte at a time, up to the end of the current range.
                while (((0xFF & this.bigArray[(matchEnd - distance)]) == (0xFF & this.bigArray[matchEnd])) && (matchEnd < segmentEnd)) {
                  matchEnd++;
                }
                int matchLength = matchEnd - pos;
                historyLimit += matchLength;
                // Each tier reserves its all-ones value as an escape to the next. Example:
                // matchLength 2 gives lengthCode 1 and the 3-bit value 3; matchLength 5 gives 4,
                // then 4 - 3 = 1 and the 6-bit value 15. Beyond 41, the 11-bit escape 2047 is
                // followed by 8 bits, or by 255 and the full length in 16 bits.
                int lengthCode = matchLength - 1;
                if (lengthCode < 3) {
                  remember_bits(3, lengthCode << 1 | 0x1);
                } else {
                  if ((lengthCode = lengthCode - 3) < 7) {
                    remember_bits(6, lengthCode << 3 | 0x7);
                  } else {
                    if ((lengthCode = lengthCode - 7) < 31) {
                      remember_bits(11, lengthCode << 6 | 0x3F);
                    } else {
                      lengthCode = lengthCode - 31;
                      outPos = add_bits(out, 11, 2047L, outPos);
                      if (lengthCode < 255) {
                        remember_bits(8, lengthCode);
                      } else {
                        outPos = add_bits(out, 8, 255L, outPos);
                        remember_bits(16, matchLength);
                      }
                    }
                  }
                }
                outPos = add_bits(out, this.nrOfRememberedBits, this.rememberedBits, outPos);
                // The mismatching byte at matchEnd falls through to be coded at once as a literal
                // with no flag bit; only a match that reached the range end skips that.
                pos = matchEnd;
                if (matchEnd >= segmentEnd) {
                  continue;
                }
              }
              else
              {
                add_zero_bit();
              }
            }
          }
          // literals are coded by their rank in an adaptive table; each use moves the byte halfway to the front
          int literal = 0xFF & this.bigArray[pos];
          // Example on fresh tables: byte 65 has rank 65 and is emitted with EncodingTable[65]. It
          // then moves to rank 32, while the byte that held rank 32 takes rank 65. Rank 0 swaps
          // with itself.
          int rank = 0xFF & this.bigArray[(this.Lookup + literal)];
          pos++;
          int newRank = rank >>> 1;
          int displaced = 0xFF & this.bigArray[(this.ReverseLookup + newRank)];
          this.bigArray[(this.ReverseLookup + rank)] = ((byte)displaced);
          this.bigArray[(this.ReverseLookup + newRank)] = ((byte)literal);
          this.bigArray[(displaced + this.Lookup)] = ((byte)rank);
          this.bigArray[(this.Lookup + literal)] = ((byte)newRank);
          int code = 0xFFFF & EncodingTable[rank];
          outPos = add_bits(out, code & 0xF, code >>> 4, outPos);
          historyLimit++;
        }
        // Example: with outCheckBase at 16, coding stops once outPos exceeds 16 plus the bytes
        // consumed in this range, such as outPos 417 after 400 bytes.
        int segmentConsumed = pos - segmentStart;
        // stop compressing once the output grows faster than the input
        if (outPos - outCheckBase > segmentConsumed)
        {
          consumed += segmentConsumed;
          break segments;
        }
        if ((pos < segmentEnd) && (chunkLimit < outLimit)) {
          continue;
        }
        consumed += segmentConsumed;
        segment++;
        continue segments;
      }
    }
    // Writes the final partial word, whose unused high bits are zero.
    if (this.nrOfPendingBits > 0)
    {
      store_ushort(out, outPos, (short)(int)(this.pendingBits & 0xFFFFL));
      outPos += 2;
      this.nrOfPendingBits -= 16;
    }
    // Only the low 16 bits of the coded-byte count are stored.
    store_ushort(out, headerPos, (short)(consumed - writeBase & 0xFFFF));
    // whatever was not compressed follows as raw bytes
    int rawPos = outPos + 2;
    int rawRemaining = writeReached - consumed;
    int rawEnd;
    // Raw bytes are capped by the space left in out; bytes that do not fit are left uncoded, and
    // m_WriteBase stops short of them so the next call starts there.
    if (outSize - rawPos > rawRemaining) {
      rawEnd = rawPos + rawRemaining;
    } else {
      rawEnd = outSize;
    }
    while (rawPos < rawEnd)
    {
      out[rawPos] = ((byte)(0xFF & this.bigArray[(this.History + (this.m_Mask & consumed))]));
      rawPos++;
      consumed++;
    }
    int rawCount = rawPos - outPos - 2;
    store_ushort(out, outPos, (short)(rawCount & 0xFFFF));
    int totalLength = rawPos;
    // A raw section shorter than two bytes is extended with zero bytes to two, so rawCount 0 adds
    // two bytes to the length.
    if (rawCount < 2) {
      totalLength += 2 - rawCount;
    }
    // The output array replaces slot 0 of m_Buffers, and m_WriteBase moves past every byte coded
    // or copied raw.
    int advance = consumed - writeBase;
    this.m_Buffers[0] = out;
    this.m_NumBuffers = 1;
    this.m_Offsets[0] = 0;
    this.m_Lengths[0] = totalLength;
    this.m_WriteBase += advance;
    
    return 1;
  }
  
  @Override
  public boolean reduce(VirtualWriteQueue writeQueue, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext highThroughputContext)
  {
    return false;
  }
  
  @Override
  public boolean reduce(byte[] data, int offset, int length, VirtualWriteQueue writeQueue, RedExOutputBuffer outputBuffer, WDContext wdContext, HighThroughputContext highThroughputContext)
  {
    return false;
  }
}
