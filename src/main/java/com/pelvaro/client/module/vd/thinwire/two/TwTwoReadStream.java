/*
 * Decodes the operands of thinwire drawing commands: compact signed and unsigned coordinate pairs,
 * variable-length integers, several colour formats, and references to cache entries. Each cache
 * entry is opened through MemoryCache.openObjectStream as another stream of this type and starts
 * with a type byte, checked here as 1 for a bitmap, 3 or 4 for a palette and 5 for a rectangle
 * list. Subclasses supply the primitive reads. Signed positions are delta-coded against
 * lastCoordinate, which each relative read advances, so commands must be decoded in wire order and
 * the origin cleared or seeded before a run of relative reads.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.ReadStream;
import com.pelvaro.client.module.vd.thinwire.bitmap.Bitmap;
import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;

import java.io.IOException;

import geometry.DimSize;
import geometry.CursorPosition;
import geometry.Rect2;

public abstract class TwTwoReadStream implements ReadStream {
  /**
   * Scratch pair reused by several readers, so any call that reads a coordinate or size may
   * overwrite it.
   */
  private CursorPosition coordBuffer = new CursorPosition();

  /**
   * Holds the first clip rectangle's size while the rest of the rectangle list is read.
   */
  private CursorPosition sizeBuffer = new CursorPosition();

  /**
   * Running origin for delta-coded positions: readCoordinate adds it to each decoded offset and
   * then stores the result here.
   */
  private CursorPosition lastCoordinate = new CursorPosition();

  /**
   * Decodes the brush bitmap from entry brushIndex without looking in or storing to the bitmap
   * cache. If paletteIndex is not negative, that entry's palette is set on it: type 3 gives int
   * colours from readRgbPalette, type 4 raw bytes from readIndexPalette, and any other type
   * throws.
   */
  private final Bitmap readBrush(MemoryCache cache, int paletteIndex, int brushIndex) throws IOException {
    Bitmap bitmap = readBitmap(cache, brushIndex, false);
    if(paletteIndex >= 0) {
      TwTwoReadStream stream = cache.openObjectStream(paletteIndex);
      int type = stream.readUInt1();
      switch(type) {
        case 3:
          bitmap.setPalette(stream.readRgbPalette());
          break;
        case 4:
          bitmap.setPalette(stream.readIndexPalette());
          break;
        default:
          throw new IOException("entry " + paletteIndex + " is type " + type + "; expected 3 or 4");
      }
    }
    return bitmap;
  }

  /**
   * The count byte stores the length minus one, so 0 means one entry and 255 means 256; that many
   * bytes follow and are returned unchanged.
   */
  private byte[] readIndexPalette() throws IOException {
    int count = this.readUInt1() + 1;
    byte[] values = new byte[count];
    this.readBytes(values, 0, count);
    return values;
  }

  /**
   * Each of the count+1 entries is three bytes taken as red, green, blue from most to least
   * significant and packed with full alpha; e.g. bytes 0x10 0x20 0x30 give 0xFF102030.
   */
  private int[] readRgbPalette() throws IOException {
    int count = this.readUInt1() + 1;
    int[] palette = new int[count];
    byte[] rgbBytes = new byte[count * 3];
    this.readBytes(rgbBytes, 0, rgbBytes.length);
    int byteIndex = 0;
    for(int i = 0; i < count; i++) {
      palette[i] = 0xFF000000 | (rgbBytes[byteIndex++] << 16) | ((rgbBytes[byteIndex++] & 0xFF) << 8) | (rgbBytes[byteIndex++] & 0xFF);
    }
    return palette;
  }

  /**
   * Turns a delta into an absolute point and makes that point the new origin; e.g. origin (100,50)
   * and delta (-2,0) give (98,50), and the next delta is added to (98,50).
   */
  private void translatePoint(CursorPosition point) {
    point.translate(lastCoordinate.getX(), lastCoordinate.getY());
    lastCoordinate.copyFrom(point);
  }

  /**
   * Returns the live origin object, so changes made by the caller move this stream's origin.
   */
  CursorPosition getLastCoordinate() {
    return lastCoordinate;
  }

  void reset2() {
    this.clearLastCoordinate();
  }

  /**
   * Like readBrush except the bitmap goes through the bitmap cache: a hit skips decoding and a
   * miss is stored. The palette is applied to the returned bitmap on every call.
   */
  final Bitmap readCachedPaletteBitmap(MemoryCache cache, int paletteIndex, int bitmapIndex) throws IOException {
    Bitmap bitmap = this.readBitmap(cache, bitmapIndex, true);
    int type;

    if(paletteIndex >= 0) {
      TwTwoReadStream stream = cache.openObjectStream(paletteIndex);
      type = stream.readUInt1();
      switch(type) {
        case 3:
          bitmap.setPalette(stream.readRgbPalette());
          break;
        case 4:
          bitmap.setPalette(stream.readIndexPalette());
          break;
        default:
          throw new IOException("entry " + paletteIndex + " is type " + type + "; expected 3 or 4");
      }
    }
    return bitmap;
  }

  /**
   * The first rectangle's position is a relative coordinate on this stream, while its size and the
   * remaining rectangles come from the type 5 cache entry. The entry stream is seeded with this
   * stream's origin after that position is read, so its delta-coded rectangles continue from that
   * point and advance the entry stream's own origin.
   */
  public void cmdChangeClipRegionComplex(GraphicsContext context, MemoryCache cache) throws IOException {
    this.readCoordinate(coordBuffer);
    int rectListIndex = this.readUInt2();
    TwTwoReadStream rectListStream = cache.openObjectStream(rectListIndex);
    rectListStream.resetLastCoordinate(lastCoordinate);
    byte type = rectListStream.readByte();
    if(type != 5) {
      throw new IOException("entry " + rectListIndex + " is type " + type + "; expected 5");
    }
    rectListStream.readUIntXY(sizeBuffer);
    // readVarUInt can yield a negative int, which the check below rejects; with 10 bytes left, at
    // most extraCount 4 passes, which means five rectangles of at least two bytes each.
    int extraCount = rectListStream.readVarUInt();
    // every further rectangle takes at least two bytes of the entry
    if(extraCount < 0 || extraCount >= rectListStream.available() / 2) {
      throw new IOException("entry " + rectListIndex + " has " + extraCount + " rectangles; too many for its length");
    }
    // The stored count excludes the first two areas, so extraCount 0 gives two: area 0 built from
    // the wire position and entry size, and area 1 read as one rectangle from the entry.
    int clipCount = extraCount + 2;
    context.setClipRegionSize(clipCount);
    context.getClipRegionArea(0).setBounds(coordBuffer.getX(), coordBuffer.getY(), sizeBuffer.getX(), sizeBuffer.getY());
    for(int n = 1; n < clipCount; n++) {
      rectListStream.readRectangle(context.getClipRegionArea(n));
    }
  }

  /**
   * A single rectangle replaces the whole clip region; its position is relative and advances the
   * origin.
   */
  public void cmdChangeClipRegionSimple(GraphicsContext context) throws IOException {
    context.setClipRegionSize(1);
    readRectangle(context.getClipRegionArea(0));
  }

  /**
   * Overwrites a run of palette slots starting at the index read from the wire, using a cache
   * entry whose second byte stores the run length minus one; e.g. start 10 and length byte 2 set
   * slots 10, 11 and 12. Type 3 entries are read with readRGB, type 4 as raw bytes, and
   * paletteChanged is called once after the whole run.
   */
  public void cmdChangePalette(GraphicsContext context, MemoryCache cache) throws IOException {
    int from = this.readUInt1();
    int streamIndex = this.readUInt2();
    TwTwoReadStream stream = cache.openObjectStream(streamIndex);
    int type = stream.readUInt1();
    int to = stream.readUInt1() + 1 + from;
    switch(type) {
      case 3:
        // RGB
        while(from < to) {
          context.setPaletteEntry(from++, stream.readRGB());
        }
        break;
      case 4:
        // Colour map indices
        while(from < to) {
          context.setPaletteEntry(from++, stream.readByte());
        }
        break;
      default:
        throw new IOException("entry " + streamIndex + " is type " + type + "; expected 3 or 4");
    }
    context.paletteChanged();
  }

  /**
   * Java evaluates arguments left to right, so the wire holds the palette entry index first and
   * then the bitmap entry index.
   */
  final Bitmap readPaletteBitmap(MemoryCache cache) throws IOException {
    return this.readCachedPaletteBitmap(cache, this.readUInt2(), this.readUInt2());
  }

  /**
   * Reads a bitmap entry index and decodes it through the bitmap cache, with no palette applied.
   */
  final Bitmap readCachedBitmap(MemoryCache cache) throws IOException {
    return this.readBitmap(cache, this.readUInt2(), true);
  }

  /**
   * Wire order is the palette entry index, then the brush bitmap index.
   */
  final Bitmap readBrushEntry(MemoryCache cache) throws IOException {
    return readBrush(cache, this.readUInt2(), this.readUInt2());
  }

  /**
   * Like readCachedBitmap, but the entry is decoded on every call and the bitmap cache is left
   * untouched.
   */
  final Bitmap readUncachedBitmap(MemoryCache cache) throws IOException {
    return this.readBitmap(cache, this.readUInt2(), false);
  }

  /**
   * Wraps a type 1 entry's pixel bytes without decoding them: after the type, bits-per-pixel and
   * size fields, the remaining bytes of the entry's backing array from the current offset go to
   * TwTwoBitmap. Returns null instead of throwing when the type is not 1 or a read fails. The cast
   * to CacheStream is needed for getData and getCurrentOffset.
   */
  public final TwTwoDriver.TwTwoBitmap getCompressedBitmap(MemoryCache cache, int bitmapIndex) {
    CacheStream stream = (CacheStream)cache.openObjectStream(bitmapIndex);
    TwTwoDriver.TwTwoBitmap result;
    try {
      if(stream.readUInt1() != 1) {
        return null;
      }

      int bitsPerPixel = stream.readUInt1();
      stream.readUIntXY(coordBuffer);
      int count = stream.available();
      int offset = stream.getCurrentOffset();
      byte[] source = stream.getData();
      // Sizes are stored minus one, so a stored x of 639 and y of 479 pass 640 and 480.
      result = new TwTwoDriver.TwTwoBitmap(coordBuffer.getX() + 1, coordBuffer.getY() + 1, bitsPerPixel, source, offset, count);

    } catch(IOException ignore) {
      return null;
    }

    return result;
  }

  /**
   * Sets the origin to (0,0) so the next relative coordinate is read as absolute.
   */
  void clearLastCoordinate() {
    lastCoordinate.set(0, 0);
  }

  /**
   * Reads an unsigned pair as it stands; unlike readCoordinate, it neither adds nor updates the
   * origin.
   */
  public void readAbsoluteCoordinate(CursorPosition result) throws IOException {
    this.readUIntXY(result);
  }

  /**
   * Position and size are both unsigned and absolute; the origin is left alone, but coordBuffer is
   * overwritten.
   */
  public void readAbsoluteRectangle(Rect2 result) throws IOException {
    readUIntXY(coordBuffer);
    result.setX(coordBuffer.getX());
    result.setY(coordBuffer.getY());
    readUIntXY(coordBuffer);
    result.setWidth(coordBuffer.getX());
    result.setHeight(coordBuffer.getY());
  }

  /**
   * The 24-bit value keeps its byte order, and alpha is forced to 0xFF.
   */
  public int readBGR() throws IOException {
    return 0xFF000000 | this.readUInt3();
  }

  /**
   * With cacheMe, a cached bitmap for the index is returned without reading the entry. Otherwise
   * the entry must be type 1, followed by bits per pixel and a size stored minus one, and
   * Bitmap.make decodes the pixels from the entry stream. A decoded bitmap is stored back only
   * when cacheMe is set, so uncached reads decode every time.
   */
  public final Bitmap readBitmap(MemoryCache cache, int bitmapIndex, boolean cacheMe) throws IOException {
    Bitmap bitmap = null;
    if(cacheMe) {
      bitmap = cache.getCachedBitmap(bitmapIndex);
    }
    if(bitmap == null) {
      TwTwoReadStream stream = cache.openObjectStream(bitmapIndex);
      int type = stream.readUInt1();
      if(type != 1) {
        throw new IOException("entry " + bitmapIndex + " is type " + type + "; expected 1");
      }
      int bitsPerPixel = stream.readUInt1();
      stream.readUIntXY(coordBuffer);
      bitmap = Bitmap.make(stream, bitsPerPixel, coordBuffer.getX() + 1, coordBuffer.getY() + 1);
      if(cacheMe) {
        cache.storeBitmap(bitmapIndex, bitmap);
      }
    }
    return bitmap;
  }

  public void readCoordinate(CursorPosition where) throws IOException {
    this.readIntXY(where);
    translatePoint(where);
  }

  /**
   * The top three bits of the first byte pick the form. Forms 0 and 1 hold one signed 5-bit axis
   * with the other axis 0 (x for 0, y for 1), and forms 2 and 3 add a signed byte for the other
   * axis. Forms 4 and 5 give a 14-bit y and a 16-bit x in four bytes, and forms 6 and 7 a 30-bit y
   * and a 32-bit x in eight; in these four forms, y starts with the low six bits of the first
   * byte. Shifting left and then arithmetic-right sign-extends each field; e.g. 0x1E gives x -2, y
   * 0, and 0x23 gives y 3, x 0.
   */
  public void readIntXY(CursorPosition where) throws IOException {
    int first = readByte() & 0xFF;
    switch(first >> 5) {
      case 0:
        where.setX(((first & 0x1F) << 27) >> 27);
        where.setY(0);
        break;
      case 3:
        where.setY(((first & 0x1F) << 27) >> 27);
        where.setX(readByte());
        break;
      case 2:
        where.setX(((first & 0x1F) << 27) >> 27);
        where.setY(readByte());
        break;
      case 1:
        where.setY(((first & 0x1F) << 27) >> 27);
        where.setX(0);
        break;
      case 7:
        // signed 30-bit y followed by 32-bit x
        where.setY((first & 0x3F) << 26);
        where.setY(where.getY() | ((readByte() & 0xFF) << 18));
        where.setY(where.getY() | ((readByte() & 0xFF) << 10));
        where.setY(where.getY() | ((readByte() & 0xFF) << 2));
        where.setY(where.getY() >> 2);
        where.setX((readByte() & 0xFF) << 24);
        where.setX(where.getX() | ((readByte() & 0xFF) << 16));
        where.setX(where.getX() | ((readByte() & 0xFF) << 8));
        where.setX(where.getX() | (readByte() & 0xFF));
        break;
      case 6:
        // signed 30-bit y followed by 32-bit x
        where.setY((first & 0x3F) << 26);
        where.setY(where.getY() | ((readByte() & 0xFF) << 18));
        where.setY(where.getY() | ((readByte() & 0xFF) << 10));
        where.setY(where.getY() | ((readByte() & 0xFF) << 2));
        where.setY(where.getY() >> 2);
        where.setX((readByte() & 0xFF) << 24);
        where.setX(where.getX() | ((readByte() & 0xFF) << 16));
        where.setX(where.getX() | ((readByte() & 0xFF) << 8));
        where.setX(where.getX() | (readByte() & 0xFF));
        break;
      case 5:
      case 4:
        // signed 14-bit y followed by signed 16-bit x
        where.setY((first & 0x3F) << 26);
        where.setY(where.getY() | ((readByte() & 0xFF) << 18));
        where.setY(where.getY() >> 18);
        where.setX((readByte() & 0xFF) << 24);
        where.setX(where.getX() | ((readByte() & 0xFF) << 16));
        where.setX(where.getX() >> 16);
        break;
    }
  }

  /**
   * E.g. a value of 0x112233 returns 0xFF332211; bits shifted above bit 23 land under the 0xFF
   * alpha byte.
   */
  public int readRGB() throws IOException {
    // swap the low and high bytes of the 24-bit value
    int bnr = this.readUInt3();
    return 0xFF000000 | (bnr >>> 16) | (bnr << 16) | (bnr & 0xFF00);
  }

  /**
   * Expands a 15-bit colour, ignoring bit 15, into 8-bit channels: bits 10-14 become red, 5-9
   * green and 0-4 blue. Each channel moves to the top of its byte, and its three high bits are
   * copied into the low three; e.g. 0x001F gives 0xFF0000FF and 0x7FFF gives 0xFFFFFFFF.
   */
  public int readRGB16() throws IOException {
    int rgb565 = readUInt2();
    int rgb24 = ((rgb565 << 6) & 0xF800) | ((rgb565 << 9) | (rgb565 << 3)) & 0xF800F8;
    return rgb24 | ((rgb24 >> 5) & 0x00070707) | 0xFF000000;
  }

  /**
   * The position is delta-coded and advances the origin; an unsigned pair follows, with x as width
   * and y as height.
   */
  public void readRectangle(Rect2 rect) throws IOException {
    readCoordinate(coordBuffer);
    rect.setX(coordBuffer.getX());
    rect.setY(coordBuffer.getY());
    readUIntXY(coordBuffer);
    rect.setWidth(coordBuffer.getX());
    rect.setHeight(coordBuffer.getY());
  }

  /**
   * Uses the same encoding as the CursorPosition overload, storing y as height and x as width.
   */
  public void readUIntXY(DimSize size) throws IOException {
    int first = readByte() & 0xFF;
    switch((first >> 6) & 3) {
      case 0:
        size.setHeight((first & 0x38) >> 3);
        size.setWidth(first & 0x07);
        break;
      case 1:
        size.setHeight(first & 0x3F);
        size.setWidth(readByte() & 0xFF);
        break;
      case 2:
        size.setHeight((first & 0x3F) << 8);
        size.setHeight(size.getHeight() | (readByte() & 0xFF));
        size.setWidth((readByte() & 0xFF) << 8);
        size.setWidth(size.getWidth() | (readByte() & 0xFF));
        break;
      case 3:
        size.setHeight((first & 0x3F) << 24);
        size.setHeight(size.getHeight() | ((readByte() & 0xFF) << 16));
        size.setHeight(size.getHeight() | ((readByte() & 0xFF) << 8));
        size.setHeight(size.getHeight() | (readByte() & 0xFF));
        size.setWidth((readByte() & 0xFF) << 24);
        size.setWidth(size.getWidth() | ((readByte() & 0xFF) << 16));
        size.setWidth(size.getWidth() | ((readByte() & 0xFF) << 8));
        size.setWidth(size.getWidth() | (readByte() & 0xFF));
        break;
    }
  }

  /**
   * Little-endian base 128: each byte with bit 7 set adds its low seven bits and continues, and
   * the first byte with bit 7 clear ends the value. E.g. 0x96 0x01 gives 0x16 + (1 << 7) = 150,
   * and a lone 0x05 gives 5.
   */
  public int readVarUInt() throws IOException {
    int b = readByte() & 0xFF;
    int n = 0;
    int r = 0;
    while((b & 0x80) != 0) {
      r |= (b & 0x7F) << n;
      b = readByte() & 0xFF;
      n += 7;
    }
    return r | (b << n);
  }

  /**
   * Seeds the origin from another coordinate, so a cache-entry stream can continue delta decoding
   * from the caller's point, as cmdChangeClipRegionComplex does.
   */
  public void resetLastCoordinate(CursorPosition coordinate) {
    lastCoordinate.copyFrom(coordinate);
  }

  /**
   * Fills values[offset] through values[offset + number - 1] with 24-bit values in stream order
   * plus full alpha; a number of 0 reads nothing.
   */
  public void readBGR(int[] values, int offset, int number) throws IOException {
    int end = offset + number;
    while(offset < end) {
      values[offset++] = this.readUInt3() | 0xFF000000;
    }
  }

  /**
   * Array form of readRGB16, applying the same 15-bit expansion to each element.
   */
  public void readRGB16(int[] values, int offset, int number) throws IOException {
    int end = offset + number;
    while(offset < end) {
      int rgb565 = readUInt2();
      int rgb24 = ((rgb565 << 6) & 0xF800) | ((rgb565 << 9) | (rgb565 << 3)) & 0xF800F8;
      values[offset++] = rgb24 | ((rgb24 >> 5) & 0x00070707) | 0xFF000000;
    }
  }

  /**
   * The top two bits of the first byte pick the size. Form 0 packs y in bits 3-5 and x in bits 0-2
   * of that byte, form 1 has a 6-bit y and an 8-bit x in the next byte, form 2 a 14-bit y and a
   * 16-bit x in four bytes, and form 3 a 30-bit y and a 32-bit x in eight. E.g. 0x2B gives y 5, x
   * 3, and 0x5A then 0x10 gives y 26, x 16.
   */
  public void readUIntXY(CursorPosition result) throws IOException {
    int first = readByte() & 0xFF;
    switch((first >> 6) & 3) {
      case 0:
        result.setY((first & 0x38) >> 3);
        result.setX(first & 0x07);
        break;
      case 1:
        result.setY(first & 0x3F);
        result.setX(readByte() & 0xFF);
        break;
      case 2:
        result.setY((first & 0x3F) << 8);
        result.setY(result.getY() | (readByte() & 0xFF));
        result.setX((readByte() & 0xFF) << 8);
        result.setX(result.getX() | (readByte() & 0xFF));
        break;
      case 3:
        result.setY((first & 0x3F) << 24);
        result.setY(result.getY() | ((readByte() & 0xFF) << 16));
        result.setY(result.getY() | ((readByte() & 0xFF) << 8));
        result.setY(result.getY() | (readByte() & 0xFF));
        result.setX((readByte() & 0xFF) << 24);
        result.setX(result.getX() | ((readByte() & 0xFF) << 16));
        result.setX(result.getX() | ((readByte() & 0xFF) << 8));
        result.setX(result.getX() | (readByte() & 0xFF));
        break;
    }
  }
}
