/*
 * Pools released bitmaps in a TreeMap keyed by size bucket and hands back the smallest one at or
 * above a request, removing it from the map.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;

import java.util.Map;
import java.util.TreeMap;

public class BitmapCacheImpl_TreeMapPostFroyo extends BitmapCache
{
  /**
   * Holds one bitmap per key: releasing a second bitmap with the same key replaces the first,
   * which this map then no longer references.
   */
  private TreeMap<Integer, Bitmap> stock;
  private int partitionPower;

  public BitmapCacheImpl_TreeMapPostFroyo(int partitionPower)
  {
    this.partitionPower = partitionPower;
    this.stock = new TreeMap();
  }

  @Override
  public Bitmap grab(int width, int height, int format)
  {
    // Format 4 keys by pixel count shifted by the partition power, e.g. 100x100 with power 8 gives
    // 39; other formats use the decoder's space figure unshifted.
    int key = format == 4 ? width * height >> this.partitionPower : BitmapDecoder.Tw2BitmapSpaceNeeded(format, width, height);

    // Take the smallest cached bitmap whose key is at least the requested one
    Map.Entry entry = this.stock.ceilingEntry(Integer.valueOf(key));
    Bitmap bitmap = null;
    if (entry != null)
    {
      this.stock.remove(entry.getKey());
      bitmap = (Bitmap)entry.getValue();
      bitmap.resize(width, height);
    }
    return bitmap;
  }

  @Override
  public void release(Bitmap bitmap, int size)
  {
    // The key is the size shifted by the partition power, so sizes 10000 and 10200 both land on
    // 39.
    int key = size >> this.partitionPower;
    this.stock.put(Integer.valueOf(key), bitmap);
  }
}
