/*
 * Identity colour model: getRGB returns the pixel value unchanged, and subclasses override it to
 * look pixels up.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

public class ColorModel
{
  ColorModel()
  {
  }

  public int getRGB(int pixel)
  {
    return pixel;
  }
}
