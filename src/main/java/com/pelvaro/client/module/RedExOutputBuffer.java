/*
 * Tracks writes into a caller-supplied byte array, held by reference, starting at a fixed initial
 * offset. copyFromArray appends at the current offset, then raises length and offset and lowers
 * the remaining maxLength by the same count. consumedBytes is a separate counter that callers set
 * and read; nothing here changes it after construction.
 */
package com.pelvaro.client.module;

public class RedExOutputBuffer
{
  private byte[] buffer;
  private int initialOffset;
  private int length;
  private int maxLength;
  private int offset;
  private int consumedBytes;
  
  public RedExOutputBuffer(byte[] buffer, int initialOffset, int maxLength)
  {
    this.buffer = buffer;
    this.initialOffset = initialOffset;
    this.offset = initialOffset;
    this.maxLength = maxLength;
    this.consumedBytes = 0;
  }
  
  /**
   * maxLength is not consulted: a count beyond the array's space makes System.arraycopy throw
   * IndexOutOfBoundsException before any counter changes.
   */
  public int copyFromArray(byte[] source, int sourceOffset, int count)
  {
    System.arraycopy(source, sourceOffset, this.buffer, this.offset, count);
    this.length += count;
    this.maxLength -= count;
    this.offset += count;
    
    return count;
  }
  
  public byte[] getBuffer()
  {
    return this.buffer;
  }
  
  public int getConsumedBytes()
  {
    return this.consumedBytes;
  }
  
  public int getInitialOffset()
  {
    return this.initialOffset;
  }
  
  public int getLength()
  {
    return this.length;
  }
  
  public int getMaxLength()
  {
    return this.maxLength;
  }
  
  public int getOffset()
  {
    return this.offset;
  }
  
  public void setConsumedBytes(int consumedBytes)
  {
    this.consumedBytes = consumedBytes;
  }
  
  @Override
  public String toString()
  {
    // Reports the array's capacity, or 0 when no array was given.
    return super.toString() + " [buffer=" + this.buffer + " (capacity=" + (this.buffer == null ? 0 : this.buffer.length) + "), " + "length" + "=" + this.length + ", " + "offset" + "=" + this.offset + ", " + "maxLength" + "=" + this.maxLength + "]";
  }
}
