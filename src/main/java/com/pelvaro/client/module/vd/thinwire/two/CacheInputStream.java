/*
 * Adapts a CacheStream to java.io.InputStream, so every read and skip here moves the wrapped
 * stream's own cursor.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import java.io.IOException;
import java.io.InputStream;

class CacheInputStream extends InputStream {
  private CacheStream m_cacheStream;
  
  public CacheInputStream(CacheStream _cacheStream) {
    this.m_cacheStream = _cacheStream;
  }

  @Override
  public int available() {
    return m_cacheStream.available();
  }

  @Override
  public int read(byte[] buffer, int byteOffset, int byteCount) {
    try {
      int remaining = m_cacheStream.available();
      // Clamps only when bytes remain; with none left, a positive count makes readBytes throw, and
      // this method turns that into the -1 end-of-stream result.
      if (byteCount > remaining && remaining > 0)
        byteCount = remaining;
      m_cacheStream.readBytes(buffer, byteOffset, byteCount);
    } catch (IOException e) {
      byteCount = -1;
    }
    
    return byteCount;
  }
  
  @Override
  public long skip(long byteCount) {
    // Reports the requested count as skipped without comparing it to available(); zero or negative
    // requests skip nothing.
    if(byteCount > 0)
      m_cacheStream.skipBytes((int)byteCount);
    else
      byteCount = 0;
    
    return byteCount;
  }
    
  @Override
  public int read(byte[] buffer) {
    return read(buffer, 0, buffer.length);
  }

  @Override
  public int read() throws IOException {
    return m_cacheStream.readByte() & 0xFF;    
  }
}
