/*
 * Computes SHA-1 digests in steps. digestInit loads the five chaining words and zeroes the byte
 * count. digestUpdate collects input in a 64-byte buffer and passes each full block to
 * SHA1Transform. digestFinal appends padding and the bit length through digestUpdate, then
 * getState writes the 20-byte result. The chaining words, count, partial-block buffer and 80-word
 * schedule are all instance state, so one object hashes one message at a time, and clone
 * deep-copies that state so a running hash can be forked. derEncode writes a digest after a fixed
 * 15-byte prefix table, and clearSensitiveData, also run by finalize, zeroes the buffers and
 * chaining words.
 */
package com.rsa.jsafe;

/**
 * SHA-1 message digest.
 * Implements JA_AlgaeDigest, JA_OAEPDigest, JA_MGFUnderlyingAlgorithm
 */

class JA_SHA1 extends JSAFE_Object implements JA_AlgaeDigest, JA_OAEPDigest, JA_MGFUnderlyingAlgorithm {


private static final int A_INDEX = 0;
private static final int B_INDEX = 1;
private static final int C_INDEX = 2;
private static final int D_INDEX = 3;
private static final int E_INDEX = 4;
private static final int NOT_INITIALIZED = 1;
private static final int SHA1_BLOCK_SIZE = 64;
private static final int SHA1_FINALIZED = 3;
private static final int SHA1_INITIALIZED = 2;
private static final int SHA1_OUTPUT_SIZE = 20;
private static final int SHA1_PAD_SIZE = 8;

private static final byte[] ENCODE_PREFIX = {
    (byte)0x30,(byte) 0x21, (byte)0x30, (byte)  0x09,
    (byte)0x06,(byte) 0x05, (byte)0x2B, (byte)  0x0E,
    (byte)0x03,(byte) 0x02, (byte)0x1A, (byte)  0x05,
    (byte)0x00, /* NULL */             (byte)  0x04,
    (byte)0x14, /* Octet String size*/ 
}; /* End of ENCODE_PREFIX declaration */


/**
 * The five 32-bit chaining words; SHA1Transform adds into them once per 64-byte block, and
 * getState serializes them in order as the digest.
 */
protected int state1;
protected int state2;
protected int state3;
protected int state4;
protected int state5;
/**
 * Message schedule for one block: 16 input words expanded to 80. It is kept as a field, so every
 * block reuses the same array and clone must copy it.
 */
private int[] xArray = new int[80];

/**
 * Total bytes passed to digestUpdate since digestInit, including padding once digestAddFinalPad
 * runs; count mod 64 is how many bytes wait in contextBuffer.
 */
protected long count;
/**
 * Holds the leading bytes of a block that is not yet complete; only the first count mod 64 bytes
 * are meaningful.
 */
private byte[] contextBuffer = new byte[SHA1_BLOCK_SIZE];
private int objectState;

/**
 * Default constructor.
 */
JA_SHA1()
  {
  } /* end of default constructor JA_SHA1 */


/**
 * Compresses the 64 bytes at inputBuffer[startPosition..startPosition+63] into the chaining words;
 * the caller must guarantee those 64 bytes exist. Both digestUpdate paths call it, once on
 * contextBuffer and once directly on caller input.
 */
private void SHA1Transform(byte inputBuffer[], int startPosition)
  {
  // Working copies, so the chaining words can be fed forward by addition after all 80 steps.
  int a = this.state1;
  int b = this.state2;
  int c = this.state3;
  int d = this.state4;
  int e = this.state5;
  
  // Packs each four bytes big-endian into one word: for example, bytes 0x01 0x02 0x03 0x04 become
  // 0x01020304.
  for (int i = 0; i < 16; i++) {
    this.xArray[i] = ((inputBuffer[startPosition++] & 0xFF) << 24) |
          ((inputBuffer[startPosition++] & 0xFF) << 16) |
          ((inputBuffer[startPosition++] & 0xFF) <<  8) |
          (inputBuffer[startPosition++] & 0xFF);
    }

  // Each later word is the XOR of the words 3, 8, 14 and 16 places back, rotated left by one bit.
  for (int i = 16; i < 80; i++) {
    int t = this.xArray[i - 3] ^ this.xArray[i - 8] ^ this.xArray[i - 14] ^ this.xArray[i - 16];
    this.xArray[i] = t << 1 | t >>> 31;
  }

  // First 20 steps use the choose function (b & c) | (~b & d). Each line adds rotl5 of one
  // register, the round function, a schedule word and the stage constant into a second register,
  // then rotates a third left by 30 (rotating right by 2 is the same). The roles of a to e shift
  // each line, so five lines equal five rounds with no variable swaps.
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + (this.xArray[0] + 0x5A827999); b = (b << 30) | (b >>> 2);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (~a & c)) + (this.xArray[1] + 0x5A827999); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (~e & b)) + (this.xArray[2] + 0x5A827999); e = (e << 30) | (e >>> 2);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (~d & a)) + (this.xArray[3] + 0x5A827999); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (~c & e)) + (this.xArray[4] + 0x5A827999); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + (this.xArray[5] + 0x5A827999); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (~a & c)) + (this.xArray[6] + 0x5A827999); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (~e & b)) + (this.xArray[7] + 0x5A827999); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (~d & a)) + (this.xArray[8] + 0x5A827999); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (~c & e)) + (this.xArray[9] + 0x5A827999); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + (this.xArray[10] + 0x5A827999); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (~a & c)) + (this.xArray[11] + 0x5A827999); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (~e & b)) + (this.xArray[12] + 0x5A827999); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (~d & a)) + (this.xArray[13] + 0x5A827999); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (~c & e)) + (this.xArray[14] + 0x5A827999); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + (this.xArray[15] + 0x5A827999); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (~a & c)) + (this.xArray[16] + 0x5A827999); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (~e & b)) + (this.xArray[17] + 0x5A827999); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (~d & a)) + (this.xArray[18] + 0x5A827999); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (~c & e)) + (this.xArray[19] + 0x5A827999); c = (c >>> 2) | (c << 30);

  // Steps 20 to 39 use plain XOR parity of the three registers, with the second stage constant.
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[20] + 0x6ED9EBA1); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[21] + 0x6ED9EBA1); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[22] + 0x6ED9EBA1); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[23] + 0x6ED9EBA1); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[24] + 0x6ED9EBA1); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[25] + 0x6ED9EBA1); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[26] + 0x6ED9EBA1); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[27] + 0x6ED9EBA1); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[28] + 0x6ED9EBA1); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[29] + 0x6ED9EBA1); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[30] + 0x6ED9EBA1); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[31] + 0x6ED9EBA1); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[32] + 0x6ED9EBA1); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[33] + 0x6ED9EBA1); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[34] + 0x6ED9EBA1); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[35] + 0x6ED9EBA1); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[36] + 0x6ED9EBA1); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[37] + 0x6ED9EBA1); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[38] + 0x6ED9EBA1); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[39] + 0x6ED9EBA1); c = (c >>> 2) | (c << 30);

  // Steps 40 to 59 use the majority function: a bit is set when at least two of the three inputs
  // have it set.
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + (this.xArray[40] + 0x8F1BBCDC); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (a & c) | (b & c)) + (this.xArray[41] + 0x8F1BBCDC); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (e & b) | (a & b)) + (this.xArray[42] + 0x8F1BBCDC); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (d & a) | (e & a)) + (this.xArray[43] + 0x8F1BBCDC); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + (this.xArray[44] + 0x8F1BBCDC); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + (this.xArray[45] + 0x8F1BBCDC); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (a & c) | (b & c)) + (this.xArray[46] + 0x8F1BBCDC); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (e & b) | (a & b)) + (this.xArray[47] + 0x8F1BBCDC); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (d & a) | (e & a)) + (this.xArray[48] + 0x8F1BBCDC); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + (this.xArray[49] + 0x8F1BBCDC); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + (this.xArray[50] + 0x8F1BBCDC); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (a & c) | (b & c)) + (this.xArray[51] + 0x8F1BBCDC); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (e & b) | (a & b)) + (this.xArray[52] + 0x8F1BBCDC); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (d & a) | (e & a)) + (this.xArray[53] + 0x8F1BBCDC); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + (this.xArray[54] + 0x8F1BBCDC); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + (this.xArray[55] + 0x8F1BBCDC); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + ((a & b) | (a & c) | (b & c)) + (this.xArray[56] + 0x8F1BBCDC); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + ((e & a) | (e & b) | (a & b)) + (this.xArray[57] + 0x8F1BBCDC); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + ((d & e) | (d & a) | (e & a)) + (this.xArray[58] + 0x8F1BBCDC); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + ((c & d) | (c & e) | (d & e)) + (this.xArray[59] + 0x8F1BBCDC); c = (c >>> 2) | (c << 30);

  // Last 20 steps go back to XOR parity, with the fourth stage constant.
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[60] + 0xCA62C1D6); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[61] + 0xCA62C1D6); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[62] + 0xCA62C1D6); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[63] + 0xCA62C1D6); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[64] + 0xCA62C1D6); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[65] + 0xCA62C1D6); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[66] + 0xCA62C1D6); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[67] + 0xCA62C1D6); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[68] + 0xCA62C1D6); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[69] + 0xCA62C1D6); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[70] + 0xCA62C1D6); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[71] + 0xCA62C1D6); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[72] + 0xCA62C1D6); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[73] + 0xCA62C1D6); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[74] + 0xCA62C1D6); c = (c >>> 2) | (c << 30);
  e+= ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + (this.xArray[75] + 0xCA62C1D6); b = (b >>> 2) | (b << 30);
  d+= ((e << 5) | (e >>> 27)) + (a ^ b ^ c) + (this.xArray[76] + 0xCA62C1D6); a = (a >>> 2) | (a << 30);
  c+= ((d << 5) | (d >>> 27)) + (e ^ a ^ b) + (this.xArray[77] + 0xCA62C1D6); e = (e >>> 2) | (e << 30);
  b+= ((c << 5) | (c >>> 27)) + (d ^ e ^ a) + (this.xArray[78] + 0xCA62C1D6); d = (d >>> 2) | (d << 30);
  a+= ((b << 5) | (b >>> 27)) + (c ^ d ^ e) + (this.xArray[79] + 0xCA62C1D6); c = (c >>> 2) | (c << 30);

  // Feed-forward: the block's result is added, modulo 2^32, to the chaining words from before the
  // block.
  this.state1 += a;
  this.state2 += b;
  this.state3 += c;
  this.state4 += d;
  this.state5 += e;
  } /* end of SHA1Transform() */


/**
 * Zeroes the partial-block buffer, the chaining words and the schedule, then marks the object not
 * initialized; digestInit must run before the object hashes again.
 */
public void clearSensitiveData()
  {
  for (int i = 0; i < this.contextBuffer.length; i++)
    {
    this.contextBuffer[i] = 0;
    }

  this.state1 = 0;
  this.state2 = 0;
  this.state3 = 0;
  this.state4 = 0;
  this.state5 = 0;

  for (int i = 0; i < this.xArray.length; i++)
    {
    this.xArray[i] = 0;
    }

  this.objectState = NOT_INITIALIZED;

  } /* end of clearSensitiveData() */


/**
 * Builds the copy through newEmptyObject, so a subclass that overrides it gets a copy of its own
 * type with this state filled in.
 */
public Object clone() throws CloneNotSupportedException
  {
  JA_SHA1 cloneObject = this.newEmptyObject();

  (cloneObject).state1      = this.state1;
  (cloneObject).state2      = this.state2;
  (cloneObject).state3      = this.state3;
  (cloneObject).state4      = this.state4;
  (cloneObject).state5      = this.state5;

  // Array clones give the copy its own schedule and buffer, so updating one object cannot disturb
  // the other.
  if (this.xArray != null)
    {
    (cloneObject).xArray = this.xArray.clone();
    }

  (cloneObject).count       = this.count;

  if (this.contextBuffer != null)
    {
    (cloneObject).contextBuffer = this.contextBuffer.clone();
    }

  (cloneObject).objectState = this.objectState;

  return cloneObject;
  } /* end of clone() */


/**
 * Writes the prefix table at diBuf[DOffset] and then the 20 digest bytes read from tBuf[TOffset],
 * returning 15 + 20 = 35. diBuf needs 35 free bytes from DOffset and tBuf 20 from TOffset.
 */
public int derEncode(byte[] tBuf, int TOffset, byte[] diBuf, int DOffset)
  {
  /* Calculate the encoded message length */
  int encodeLength = (JA_SHA1.SHA1_OUTPUT_SIZE) + (JA_SHA1.ENCODE_PREFIX).length;

  /* Append the properly encoded hash algorithm OID to the existing buffer */
  for (int i = 0; i < (JA_SHA1.ENCODE_PREFIX).length; i++)
    {
    diBuf[DOffset] = JA_SHA1.ENCODE_PREFIX[i];
    DOffset ++;
    } /* end of for loop */

  /* Update the buffer so that it contains the digest value as well ... */
  for (int i = (JA_SHA1.ENCODE_PREFIX).length; i < encodeLength; i++)
    {
    diBuf[DOffset] = tBuf[TOffset];
    DOffset ++;
    TOffset ++;
    } /* end of for loop */

  return encodeLength;
  }/* End of derEncode() */


/**
 * Pads the message so that message, 0x80 marker, zero bytes and an 8-byte length end on a 64-byte
 * boundary. For example, with count 3, index is 3, padding is 53, and 3 + 53 + 8 = 64. With count
 * 60, padding is 60 and 60 + 60 + 8 = 128.
 */
void digestAddFinalPad()
  {
  byte pad[];
  byte length[] = new byte[8];
  long bits, padding;
  int index;
  // The count is read before padding, because each digestUpdate below raises this.count and the
  // length field must hold only the message length.
  long count = this.count;

  /* Figure out how many bytes we have modulo 64 */
  bits = count << 3;
  // Low six bits give the bytes already buffered in the current block, as in digestUpdate.
  index = (int) (count & 0x3F);

  /* Figure out the padding */
  padding = (index < 56) ? (56 - index) : (120 - index);


  /* Set the first byte of the padding to 0x80;
     the rest of the new array is already zero. */
  pad = new byte [(int)padding];
  // The array is created zero-filled, so only the leading marker byte needs setting; padding is at
  // least 1, so index 0 always exists.
  pad[0] = (byte)0x80;

  /* Set the digest length */
  length[7] = (byte)(bits & 0xff);
  // Writes the bit count big-endian, most significant byte in length[0], as the final 8 bytes of
  // the padded message.
  length[6] = (byte)((bits >> 8) & 0xff);
  length[5] = (byte)((bits >> 16) & 0xff);
  length[4] = (byte)((bits >> 24) & 0xff);
  length[3] = (byte)((bits >> 32) & 0xff);
  length[2] = (byte)((bits >> 40) & 0xff);
  length[1] = (byte)((bits >> 48) & 0xff);
  length[0] = (byte)((bits >> 56) & 0xff);

  /* Update this object with the padding. */
  this.digestUpdate(pad, 0, (int)padding);

  /* update this object with the length */
  this.digestUpdate(length, 0, SHA1_PAD_SIZE);

  }


/**
 * Pads, writes the five chaining words at output[offset..offset+19] and returns 20. It does not
 * reset count or the chaining words, so a new message starts with digestInit.
 */
public int digestFinal(byte output[], int offset)
  {
  int ret_val = 0;

  this.digestAddFinalPad();

  this.getState(output, offset);
  ret_val = SHA1_OUTPUT_SIZE;
  
  return ret_val;
  } /* end of digestFinal() */


/**
 * Initializes the Message Digest operation. This should put the message
 * Digest into a state where the digestUpdate() method is ready to be
 * called.
 */
public void digestInit()
  {

  // Starting at count 0 also makes digestUpdate write from contextBuffer[0], so leftover bytes
  // from an earlier message are overwritten before they are hashed.
  this.count = 0;

  this.state1 = 0x67452301;
  this.state2 = 0xefcdab89;
  this.state3 = 0x98badcfe;
  this.state4 = 0x10325476;
  this.state5 = 0xc3d2e1f0;

  return;
  } /* end of digestInit() */


/**
 * Feeds len bytes from byteArray[offset] into the hash. Zero or negative len does nothing. For
 * example, with count 10 and len 100, the first 54 bytes complete the buffered block and are
 * transformed, and the remaining 46 go to contextBuffer[0..45]; count ends at 110, and 110 mod 64
 * is 46.
 */
public void digestUpdate(byte byteArray[], int offset, int len)
  {

  int index = 0, partlen = 0;

  if(len <= 0)
    return;

  /* compute number of bytes mod 64 */

  index =  (int) ((this.count) & 0x3FL);

  /* update number of bytes */
  {
  // The count is raised before any block is processed; the index needed below was already taken
  // from the old value.
  this.count += len;
  }
  // Bytes still needed to complete the block already in contextBuffer.
  partlen = SHA1_BLOCK_SIZE - index;

  /* transform as many times as possible */

  if(len >= partlen)
    {
    // When the buffer is empty (index 0), this step is skipped and full blocks are hashed straight
    // from the caller's array without copying.
    if(index != 0)
      {
      /* Put existing state in buffer*/
      System.arraycopy(byteArray, offset, contextBuffer, index,
                       partlen);
      offset += partlen;
    
      /* Process the buffer */
      this.SHA1Transform(contextBuffer, 0);

      len    -= partlen;
      index   = 0;
      } /* end of if statement*/

    // Hashes whole 64-byte blocks in place from the input array.
    while(len >= SHA1_BLOCK_SIZE)
      {
      this.SHA1Transform(byteArray, offset);
      offset += SHA1_BLOCK_SIZE;
      len -= SHA1_BLOCK_SIZE;
      }

    } /* end of if (len>=partlen) statement*/ 

  /* save remaining input in buffer */
  System.arraycopy(byteArray, offset, contextBuffer,
                       index, len);

  // The copy above stores the tail: fewer than 64 bytes at index 0 after transforms, or at the old
  // index when the input did not complete a block.
  return;
  
  } /* end of digestUpdate() */


/**
 * Clears key-dependent state when the collector reclaims the object.
 */
protected void finalize()
  {
  this.clearSensitiveData();
  }

/**
 * Bytes fed since digestInit; after digestFinal this includes the padding and length bytes.
 */
protected long getCount()
  {
  return this.count;
  }


/**
 * Gets the DER algorithm ID for this SHA1 object.
 *
 * @return
 *              byte[] containing the DER encoded Algorithm Identifier
 */
public byte[] getDERAlgorithmID()
  {
  byte[] ret_val = null;

  try
    {
    // On JSAFE_Exception the catch leaves ret_val null, so callers must handle a null return.
    ret_val = JA_AlgID.derEncodeAlgID("SHA1", 35, 37, null, 0, 0);
    }
  catch(JSAFE_Exception e)
    {
    //
    // Ignored; null is returned.
    //
    }
  return ret_val;
  }

/*
 * Returns the size of the DER-encoded digest: the algorithm
 * prefix plus the digest value.
 *
 * @return int	The total size of the data.
 */
public int getEncodedDigestSize()
  {
  return JA_SHA1.SHA1_OUTPUT_SIZE + JA_SHA1.ENCODE_PREFIX.length;
  }

/**
 * Writes each chaining word big-endian, four bytes per word, into tBuf[offset..offset+19]; the
 * masks make >> and >>> give the same bytes.
 */
void getState(byte[] tBuf, int offset)
  {
  int i;

  i            = offset;
  tBuf[i]      = (byte)((this.state1 >>> 24) & 0xff);
  tBuf[i+1]    = (byte)((this.state1 >> 16) & 0xff);
  tBuf[i+2]    = (byte)((this.state1 >> 8) & 0xff);
  tBuf[i+3]    = (byte)((this.state1 ) & 0xff);

  i            = offset+4;
  tBuf[i]      = (byte)((this.state2 >>> 24) & 0xff);
  tBuf[i+1]    = (byte)((this.state2 >> 16) & 0xff);
  tBuf[i+2]    = (byte)((this.state2 >> 8) & 0xff);
  tBuf[i+3]    = (byte)((this.state2 ) & 0xff);

  i            = offset+8;
  tBuf[i]      = (byte)((this.state3 >>> 24) & 0xff);
  tBuf[i+1]    = (byte)((this.state3 >> 16) & 0xff);
  tBuf[i+2]    = (byte)((this.state3 >> 8) & 0xff);
  tBuf[i+3]    = (byte)((this.state3 ) & 0xff);

  i            = offset+12;
  tBuf[i]      = (byte)((this.state4 >>> 24) & 0xff);
  tBuf[i+1]    = (byte)((this.state4 >> 16) & 0xff);
  tBuf[i+2]    = (byte)((this.state4 >> 8) & 0xff);
  tBuf[i+3]    = (byte)((this.state4 ) & 0xff);

  i            = offset+16;
  tBuf[i]      = (byte)((this.state5 >>> 24) & 0xff);
  tBuf[i+1]    = (byte)((this.state5 >> 16) & 0xff);
  tBuf[i+2]    = (byte)((this.state5 >> 8) & 0xff);
  tBuf[i+3]    = (byte)((this.state5 ) & 0xff);

  return;
  } /* end of getState() */


/**
 * Factory used by clone; a subclass can override it to return its own type.
 */
protected JA_SHA1 newEmptyObject()
  {
  return new JA_SHA1();
  }


/**
 * Sets Algorithm BER-encoded parameters for this
 * Hash Digest. Just returns.
 */
public void setAlgorithmBER( byte[] ber, int len )
  {
  // Any BER data is ignored.
  return;
  } /* end of setAlgorithmBER() */



/**
 * Accepts only null or an empty array; any parameter at all throws.
 */
public void setInstantiationParameters(int[] params)
     throws com.rsa.jsafe.JSAFE_InvalidParameterException
  {
  if ((params == null) || (params.length == 0))
  return;

  throw new JSAFE_InvalidParameterException("Wrong Number of parameters: expected none.");
  }

/**
 * This constructor takes an int[] of instantiation parameters for a digest.
 *
 * An invocation of this constructor with something other than a null or empty int[]
 * will result in an exception.
 *
 * @param   instantiationParameters
 *
 * @throws  JSAFE_InvalidParameterException
 *              Invalid number/values for instantiation parameters
 */
JA_SHA1( int[] instantiationParameters ) throws JSAFE_InvalidParameterException
  {
  // Routes the parameters through the same check, so constructing with a non-empty array fails.
  this.setInstantiationParameters(instantiationParameters);
  }


public String	getAlgorithm()				{ return "SHA1"; }
public int	getBlockSize()				{ return JA_SHA1.SHA1_BLOCK_SIZE; }
public int	getDigestSize()				{ return JA_SHA1.SHA1_OUTPUT_SIZE; }
public int[]	getInstantiationParameters()		{ return new int[0]; }
/**
 * Eight bytes, the size of the big-endian bit length that digestAddFinalPad appends.
 */
public int	getPadSize()				{ return JA_SHA1.SHA1_PAD_SIZE; }


} /* End of SHA1 Declaration */
