/*
 * Base for decoded thin-wire bitmaps. It holds the size, the row stride and the type, and routes a
 * stream to the byte-pixel decoder or the direct decoder by format. Subclasses supply the line
 * drawing that drawOutline uses. The deprecated static helpers pool released bitmaps in a Vector
 * of Stacks indexed by pixel count shifted right by a partition power. They lock that Vector while
 * working, and each stack keeps at most twice the client count.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

import geometry.Rect2;

public abstract class Bitmap
{
  private static final int STOCK_PER_CLIENT = 2;
  public static final int UNPALETTED = 0;
  public static final int RGB_PALETTED = 1;
  public static final int INDEXED = 2;
  public static final int INDEX_PALETTED = 3;
  /**
   * Stays -1 until a subclass calls setType, so toString reports an unknown type for a bitmap that
   * was never typed.
   */
  private int type = -1;
  private int width;
  private int height;
  private int lineSkip;
  /**
   * Set by drawOutline so that repeated calls draw nothing; DirectBitmap.release clears it before
   * the bitmap is reused.
   */
  boolean outlined = false;
  public static final int CLIP_CTRL_FLAG = 2;
  public static final int PALETTE_CTRL_FLAG = 1;
  public static final int OSS_CTRL_FLAG = 4;
  public static final int SPEEDBROWSE_CODEC = 65536;

  @Deprecated
  protected static Bitmap grab(int width, int height, int partitionPower, Vector stockBySize)
  {
    // Buckets by area, e.g. 100x100 with partition power 8 gives 10000 >> 8 = 39; the Vector is
    // grown so that this slot exists.
    int slot = width * height >> partitionPower;
    int found = 0;
    Bitmap bitmap = null;
    synchronized (stockBySize)
    {
      if (slot >= stockBySize.size())
      {
        stockBySize.setSize(slot + 1);
      }
      Stack stack = (Stack)stockBySize.elementAt(slot);
      found = (stack != null) && (!stack.empty()) ? 1 : 0;
      int size = stockBySize.size();
      // Search upwards for the first non-empty stock that is large enough
      while ((found == 0) && (++slot < size))
      {
        stack = (Stack)stockBySize.elementAt(slot);
        if ((stack != null) && (!stack.empty()))
          found = 1;
        else {
          found = 0;
        }
      }
      if (found != 0)
      {
        // The popped bitmap may come from a larger slot, so resize sets the requested size before
        // it is returned; null comes back when no slot at or above the request holds a bitmap.
        bitmap = (Bitmap)stack.pop();
        bitmap.resize(width, height);
      }
    }
    return bitmap;
  }

  public static Bitmap make(TwTwoReadStream stream, int formatAndCodec, int width, int height)
    throws IOException
  {
    // The low four bits choose the pixel format and the remaining bits the codec, e.g. 0x23 gives
    // codec 2 and format 3.
    int codec = formatAndCodec >>> 4;
    int format = formatAndCodec & 0xF;
    if (BitmapDecoder.hasBytePixels(format))
    {
      return IndexBitmap.decode(width, height, stream, format, codec);
    }
    return DirectBitmap.decodeBitmap(width, height, stream, format, codec);
  }

  @Deprecated
  protected static void reduceStock(Vector stockBySize, int clients)
  {
    // Trims every stack to twice the client count, dropping the most recently pushed bitmaps
    // first.
    int limit = 2 * clients;
    synchronized (stockBySize)
    {
      for (int i = 0; i < stockBySize.size(); i++)
      {
        Stack stack = (Stack)stockBySize.elementAt(i);
        if (stack != null)
        {
          while (stack.size() > limit)
          {
            stack.pop();
          }
        }
      }
    }
  }

  Bitmap(int width, int height)
  {
    this.width = width;
    this.lineSkip = width;
    this.height = height;
  }

  public abstract Bitmap getPixels(Rect2 area);

  public abstract void release();

  void setLineSkip(int lineSkip)
  {
    this.lineSkip = lineSkip;
  }

  void setType(int type)
  {
    this.type = type;
  }

  public void drawOutline(int color, int thickness)
  {
    if (this.outlined)
    {
      return;
    }
    // Each pass draws one ring inset by i pixels, so thickness 2 paints the outer two rows and
    // columns on every side; the line hooks in this class draw nothing and return false.
    for (int i = 0; i < thickness; i++)
    {
      int inset = i + 0;
      drawHorizontalLine(color, inset, 0, this.width - 1);
      drawHorizontalLine(color, this.height - 1 - i, 0, this.width - 1);
      drawVerticalLine(color, inset, 0, this.height - 1);
      drawVerticalLine(color, this.width - 1 - i, 0, this.height - 1);
    }
    this.outlined = true;
  }

  public int getHeight()
  {
    return this.height;
  }

  public int getLineSkip()
  {
    return this.lineSkip;
  }

  public int getType()
  {
    return this.type;
  }

  public boolean dump(String fileName)
  {
    return false;
  }

  public int getWidth()
  {
    return this.width;
  }

  public final boolean isDeep()
  {
    // True only for the UNPALETTED type, whose pixels hold colour values rather than palette
    // indices.
    return this.type == 0;
  }

  @Deprecated
  protected void release(int size, int partitionPower, Vector stockBySize, int clients)
  {
    // Uses the same area bucket as grab; the bitmap is dropped instead of stocked when its stack
    // already holds 2 * clients entries.
    int slot = size >> partitionPower;
    synchronized (stockBySize)
    {
      if (slot >= stockBySize.size())
      {
        stockBySize.setSize(slot + 1);
      }
      Stack stack = (Stack)stockBySize.elementAt(slot);
      if (stack == null)
      {
        stack = new Stack();
        stockBySize.setElementAt(stack, slot);
      }
      if (stack.size() < 2 * clients)
      {
        stack.push(this);
      }
    }
  }

  public void setPalette(int[] palette)
  {
  }

  public void setPalette(byte[] palette)
  {
  }

  /**
   * Also resets the stride to the new width, so any lineSkip set earlier is lost.
   */
  void resize(int width, int height)
  {
    this.width = width;
    this.lineSkip = width;
    this.height = height;
  }

  @Override
  public String toString()
  {
    String str = "";
    switch (this.type)
    {
    case 1:
      str = " (deep palette)";
      break;
    case 0:
      str = " (direct)";
      break;
    case 2:
      str = " (indexed)";
      break;
    case 3:
      str = " (shallow palette)";
      break;
    default:
      str = " (unknown type)";
    }

    return "Bitmap[" + this.width + "x" + this.height + "]" + str;
  }

  boolean drawHorizontalLine(int color, int y, int startX, int endX)
  {
    return false;
  }

  boolean drawVerticalLine(int color, int x, int startY, int endY)
  {
    return false;
  }
}
