/*
 * Resolves pixel indices to packed RGB colours through a palette that either points straight at
 * the base palette or is a 256-entry array taken from a static pool shared by all instances and
 * filled by remapping the base palette through byte indices. A pooled array goes back to the pool
 * when the palette is reset or replaced by a caller's int array. One optional index can be marked
 * as the alpha pixel, and every colour query then returns 0 for it.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import java.util.Stack;

public final class CtxIndexColorModel extends ColorModel
{
  /**
   * Shared by every instance, so each push and pop is done while holding its lock.
   */
  private static final Stack<int[]> stock = new Stack<int[]>();
  private int[] basePalette;
  private int[] palette;
  private int alphaPixel;
  private boolean alphaPixelMode = false;
  private boolean alphaMode = false;
  private boolean cachePalette = false;

  /**
   * A reused array keeps its previous contents; only the entries that mapPixels writes are
   * refreshed.
   */
  private void getCachePalette()
  {
      synchronized (stock)
      {
        if (stock.empty())
        {
          this.palette = new int[256];
        }
        else
        {
          this.palette = stock.pop();
        }
      }
      this.cachePalette=true;
  }

  private void mapPixels(int[] source, byte[] indices)
  {
    // Entries past count are not written, so a short index array leaves stale values in a reused
    // array.
    int count = Math.min(indices.length, this.palette.length);
    for (int i = 0; i < count; i++)
    {
        // Masking turns a signed byte into 0..255, e.g. byte -1 gives 255; with indices {3, 0} and
        // a two-entry source, entry 0 becomes 0 and entry 1 becomes source[0].
        int index = indices[i] & 0xFF;
        this.palette[i] = index < source.length ? source[index] : 0;
    }
  }

  private void setPalette(byte[] indices)
  {
    if (indices == null)
    {
      resetPalette();
    }
    else
    {
      if (!this.cachePalette) {
        getCachePalette();
      }
      mapPixels(this.basePalette, indices);
    }
  }

  /**
   * The caller's array is stored as it is, after any pooled array has been handed back.
   */
  private void setPalette(int[] palette)
  {
    if (this.cachePalette)
    {
      synchronized (stock)
      {
        stock.push(this.palette);
      }
      this.cachePalette = false;
    }
    this.palette = palette;
  }

  void disableAlphaPixelMode()
  {
    this.alphaPixelMode = false;
  }

  /**
   * The target must hold at least getMapSize() entries or arraycopy throws.
   */
  int[] copyPalette(int[] target)
  {
    System.arraycopy(this.palette, 0, target, 0, this.palette.length);

    return target;
  }

  CtxIndexColorModel(int[] basePalette)
  {
    this.basePalette = basePalette;
    this.palette = basePalette;
  }

  CtxIndexColorModel(int[] basePalette, byte[] indices, int alphaPixel)
  {
    this(basePalette, indices);
    setAlphaPixel(alphaPixel);
  }

  private CtxIndexColorModel(int[] basePalette, byte[] indices)
  {
    if (indices == null) {
      this.basePalette = basePalette;
      this.palette = basePalette;
    }
    else {
      this.basePalette = basePalette;
      getCachePalette();
      mapPixels(basePalette, indices);
    }
  }

  void setAlphaPixel(int alphaPixel)
  {
    // Any negative value turns the alpha pixel off.
    this.alphaPixelMode = (alphaPixel >= 0);
    this.alphaPixel = alphaPixel;
  }

  void setBytePaletteWithAlpha(byte[] indices, int alphaPixel)
  {
    setPalette(indices);
    setAlphaPixel(alphaPixel);
  }

  void setIntPaletteWithAlpha(int[] palette, int alphaPixel)
  {
    setPalette(palette);
    setAlphaPixel(alphaPixel);
  }

  void resetPalette()
  {
    if (cachePalette)
    {
        synchronized (stock)
        {
          stock.push(this.palette);
        }

      this.cachePalette = false;
    }
    this.palette = this.basePalette;
    this.alphaPixelMode = false;
  }

  public int getAlpha(int pixel)
  {
    int alpha = 255;
    if ((this.alphaPixelMode) && (pixel == this.alphaPixel))
    {
      alpha = 0;
    }
    else if (this.alphaMode)
    {
      alpha = (0xFF000000 & this.palette[pixel]) >> 24;
    }

    return alpha;
  }

  public int getAlphaPixel()
  {
    return this.alphaPixel;
  }

  public boolean getAlphaPixelMode()
  {
    return this.alphaPixelMode;
  }

  public int getBlue(int pixel)
  {
    return (this.alphaPixelMode) && (pixel == this.alphaPixel) ? 0 : 0xFF & this.palette[pixel];
  }

  public int getGreen(int pixel)
  {
    return (this.alphaPixelMode) && (pixel == this.alphaPixel) ? 0 : (0xFF00 & this.palette[pixel]) >> 8;
  }

  public int getMapSize()
  {
    return this.palette.length;
  }

  @Override
  public int getRGB(int pixel)
  {
    return (this.alphaPixelMode) && (pixel == this.alphaPixel) ? 0 : this.alphaMode ? this.palette[pixel] : (0xFF000000 | this.palette[pixel]);
  }

  public int getRed(int pixel)
  {
    return (this.alphaPixelMode) && (pixel == this.alphaPixel) ? 0 : (0xFF0000 & this.palette[pixel]) >> 16;
  }
}
