/*
 * Abstract pool of reusable bitmaps keyed by size; newInstance returns the TreeMap-backed
 * implementation with the given partition power.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

public abstract class BitmapCache
{
  public abstract Bitmap grab(int width, int height, int format);

  public abstract void release(Bitmap bitmap, int size);

  public static BitmapCache newInstance(int partitionPower)
  {
    return new BitmapCacheImpl_TreeMapPostFroyo(partitionPower);
  }
}
