/*
 * Converts 24-bit RGB pixels to palette indices. On first use it builds a 32x32x32 table that maps
 * each 5-bit-per-channel colour to its nearest palette entry. nearestMatch looks each pixel up in
 * that table and carries the pixel's rounding error into the next pixel of the same row. The
 * constructor keeps the three channel arrays, and both the table build and the error step read
 * them.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

class ColorMap
{
  private static final int RED_INDICES = 32;
  private static final int GREEN_INDICES = 32;
  private static final int BLUE_INDICES = 32;
  private static final int RED_BITS = 5;
  private static final int GREEN_BITS = 5;
  private static final int BLUE_BITS = 5;
  private static final int RED_PROMOTE_SHIFT = 3;
  private static final int GREEN_PROMOTE_SHIFT = 3;
  private static final int BLUE_PROMOTE_SHIFT = 3;
  /**
   * Weights multiply the values before squaring, so a green difference counts sixteen times as
   * much as the same blue difference.
   */
  private static final int RED_WEIGHT = 2;
  private static final int GREEN_WEIGHT = 4;
  private static final int BLUE_WEIGHT = 1;
  private final byte[] red;
  private final byte[] green;
  private final byte[] blue;
  /**
   * Holds one byte per 5-bit red, green and blue combination: 32 * 32 * 32 = 32768 entries, at
   * index red << 10 | green << 5 | blue.
   */
  private final byte[] colorLookup = new byte[32768];
  /**
   * Set once the table is built, and nothing in the class clears it, so the palette arrays are
   * read into the table only on the first nearestMatch call.
   */
  private boolean lookupValid = false;

  private static final boolean ERROR_SPREADING = true;

  public ColorMap(byte[] red, byte[] green, byte[] blue)
  {
    this.red = red;
    this.blue = blue;
    this.green = green;
  }

  // Builds a 32x32x32 table mapping quantized RGB to the nearest palette index by weighted distance
  private void generateLookup(byte[] redPalette, byte[] greenPalette, byte[] bluePalette)
  {
    byte[] lookup = this.colorLookup;
    // Only indices present in all three channel arrays are considered.
    int count = Math.min(redPalette.length, Math.min(greenPalette.length, bluePalette.length));

    int[] weightedRed = new int[count];
    int[] weightedGreen = new int[count];
    int[] weightedBlue = new int[count];
    for (int i = 0; i < count; i++)
    {
      weightedRed[i] = ((redPalette[i] & 0xFF) * 2);
      weightedGreen[i] = ((greenPalette[i] & 0xFF) * 4);
      weightedBlue[i] = ((bluePalette[i] & 0xFF) * 1);
    }
    int[] redDistance = new int[count];
    int[] greenDistance = new int[count];
    int index = 0;
    // Each level step is the 5-bit quantum 8 times the channel weight: 16 for red, 32 for green
    // and 8 for blue. Each loop therefore runs 32 times and compares directly against the weighted
    // palette values.
    for (int redLevel = 0; redLevel < 512; redLevel += 16)
    {
      for (int i = 0; i < count; i++)
      {
        // Red and green distances are computed once per level and reused across the inner loops.
        int diff = redLevel - weightedRed[i];
        redDistance[i] = (diff * diff);
      }

      for (int greenLevel = 0; greenLevel < 1024; greenLevel += 32)
      {
        for (int i = 0; i < count; i++)
        {
          int diff = greenLevel - weightedGreen[i];
          greenDistance[i] = (diff * diff);
        }

        for (int blueLevel = 0; blueLevel < 256; blueLevel += 8)
        {
          int best = -1;
          int bestDistance = 2147483647;
          for (int i = 0; i < count; i++)
          {
            int distance = blueLevel - weightedBlue[i];
            distance *= distance;
            distance += greenDistance[i];
            distance += redDistance[i];
            // The strict comparison keeps the lowest index on ties.
            if (distance < bestDistance)
            {
              bestDistance = distance;
              best = i;
            }
          }
          // Writing in red, green, blue nesting order makes the index equal red << 10 | green << 5
          // | blue, the layout getClosestColor reads.
          lookup[index] = (byte)best;

          index++;
        }
      }
    }
  }

  private final byte getClosestColor(int red, int green, int blue)
  {
    // Drops the low three bits of each channel, e.g. (200, 100, 50) reads entry 25 << 10 | 12 << 5
    // | 6 = 25990.
    return this.colorLookup[(red >> 3 << 10 | green >> 3 << 5 | blue >> 3)];
  }

  public void nearestMatch(int[] rgbPixels, byte[] indices, int width, int height)
  {
    if (!this.lookupValid)
    {
      generateLookup(this.red, this.green, this.blue);
      this.lookupValid = true;
    }
    for (int row = 0; row < height; row++)
    {
      // Pixels and indices are both addressed as packed rows of width entries.
      int pos = row * width;
      int column = 0;
      // Quantization error carried to the next pixel of the row
      int greenError = 0;
      int redError = 0;
      int blueError = 0;
      while (column < width)
      {
        int rgb = rgbPixels[pos];
        int r = (rgb >> 16 & 0xFF) + redError;
        int g = (rgb >> 8 & 0xFF) + greenError;
        int b = (rgb & 0xFF) + blueError;
        // Clamping is required because the carried error can push a channel outside 0-255; red 260
        // would otherwise give index 32 and read past the table.
        if (r < 0)
        {
          r = 0;
        }
        else if (r > 255)
        {
          r = 255;
        }

        if (g < 0)
        {
          g = 0;
        }
        else if (g > 255)
        {
          g = 255;
        }

        if (b < 0)
        {
          b = 0;
        }
        else if (b > 255)
        {
          b = 255;
        }

        byte closest = getClosestColor(r, g, b);
        indices[pos] = closest;
        int paletteIndex = closest & 0xFF;
        // The error is the clamped value minus the chosen palette channel, e.g. 130 mapped to 120
        // carries +10 into the next pixel.
        redError = r - (this.red[paletteIndex] & 0xFF);
        greenError = g - (this.green[paletteIndex] & 0xFF);
        blueError = b - (this.blue[paletteIndex] & 0xFF);

        column++;

        pos++;
      }
    }
  }
}
