/*
 * Declares the operations of a byte input source: reporting what is available, reading single
 * bytes or a run into an array, skipping, reading strings in a given encoding, and reading
 * integers one to four bytes wide. Every method except available may throw IOException.
 */
package com.pelvaro.client.module;

import java.io.IOException;

public abstract interface ReadStream
{
  public abstract int available();
  
  public abstract byte readByte()
    throws IOException;
  
  public abstract void readBytes(byte[] buffer, int offset, int length)
    throws IOException;
  
  public abstract int readInt2()
    throws IOException;
  
  public abstract int readInt3()
    throws IOException;
  
  public abstract int readInt4()
    throws IOException;
  
  public abstract String readString(int length, int encoding)
    throws IOException;
  
  public abstract int readUInt1()
    throws IOException;
  
  public abstract int readUInt2()
    throws IOException;
  
  public abstract int readUInt3()
    throws IOException;
  
  public abstract void skipBytes(int count)
    throws IOException;
}
