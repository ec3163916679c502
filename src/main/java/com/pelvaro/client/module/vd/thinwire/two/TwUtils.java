/*
 * Debug helpers that format sizes and vertical span lists as text and write byte arrays or
 * ByteBuffer contents to a file, reporting a failed write as a false return.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.graphics.Region;

import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.List;

import geometry.DimSize;

class TwUtils {
  /**
   * Formats as width x height, e.g. 640x480; null gives "null".
   */
  public static String DimToString(DimSize d) {

    if (null == d) return "null";

    return d.getWidth() + "x" + d.getHeight();
  }

  public static boolean DumpByteArray(byte[] bytes, String filename) {
    return DumpByteArray(bytes,0,bytes.length,filename);

  }

  public static boolean DumpByteBuffer(ByteBuffer image, String filename) {

    return DumpByteBuffer(image,0,image.limit(),filename);
  }

  /**
   * Each span prints as top-bottom followed by a space, so spans 0-5 and 8-9 give "0-5 8-9 " and
   * an empty list gives an empty string.
   */
  public static String VerticalSpansToString(List<Region.VerticalSpan> list) {
    if (null == list) return "(null)";

    StringBuilder sb = new StringBuilder();

    for (Region.VerticalSpan s : list) {
      sb.append(s.getTop());
      sb.append('-');
      sb.append(s.getBottom());
      sb.append(' ');
    }

    return sb.toString();
  }

  /**
   * Catching Throwable makes any failure inside the try, such as a bad range or an unwritable
   * file, return false.
   */
  public static boolean DumpByteArray(byte[] data, int from, int size, String filename) {
    boolean rv = true;
    try {
      try (FileOutputStream os = new FileOutputStream(filename)) {
        os.write(data, from, size);
        os.close();
      }
    } catch (Throwable t) {
      rv = false;
    }

    return rv;
  }

  /**
   * Copies size bytes starting at index from, then rewinds the buffer so its position ends at
   * zero. The casts to Buffer bind to Buffer's own position and rewind methods, which exist on
   * every Java version.
   */
  private static boolean DumpByteBuffer(ByteBuffer image, int from, int size, String filename) {
    byte[] bytes = new byte[size];
    ((Buffer) image).position(from);
    image.get(bytes);
    ((Buffer) image).rewind();

    return DumpByteArray(bytes,filename);
  }
}
