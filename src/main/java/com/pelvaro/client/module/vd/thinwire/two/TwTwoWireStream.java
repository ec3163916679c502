/*
 * Adapts any ReadStream to the decoder by forwarding each primitive read to a wrapped stream.
 * setReadStream can replace that stream while the same instance keeps its inherited delta origin
 * and scratch values.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.ReadStream;

import java.io.IOException;

public class TwTwoWireStream extends TwTwoReadStream {
  private ReadStream readStream;

  TwTwoWireStream(ReadStream readStream) {
    this.readStream = readStream;
  }

  public int available() {
    return readStream.available();
  }

  /**
   * Swapping the source leaves the inherited origin as it was, so relative coordinates from the
   * new source continue from the last decoded point unless clearLastCoordinate is called.
   */
  void setReadStream(ReadStream readStream) {
    this.readStream = readStream;
  }

  public byte readByte() throws IOException {
    return this.readStream.readByte();
  }

  public void readBytes(byte[] buffer, int offset, int length) throws IOException {
    readStream.readBytes(buffer, offset, length);
  }

  public int readInt2() throws IOException {
    return this.readStream.readInt2();
  }

  public int readInt3() throws IOException {
    return this.readStream.readInt3();
  }

  public int readInt4() throws IOException {
    return this.readStream.readInt4();
  }

  public String readString(int charSetId, int number) throws IOException {
    throw new RuntimeException("Not implemented");
  }

  public int readUInt1() throws IOException {
    return this.readStream.readUInt1();
  }

  public int readUInt2() throws IOException {
    return this.readStream.readUInt2();
  }

  public int readUInt3() throws IOException {
    return this.readStream.readUInt3();
  }

  public void skipBytes(int count) throws IOException {
    this.readStream.skipBytes(count);
  }
}
