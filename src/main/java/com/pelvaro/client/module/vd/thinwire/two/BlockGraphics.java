/*
 * Reads fill commands from the stream and paints them with the context's solid color, reusing one
 * rectangle for every command. newSolidColor sets that color, so it has to be read before the
 * fills that should use it.
 */
package com.pelvaro.client.module.vd.thinwire.two;

import com.pelvaro.client.module.vd.thinwire.bitmap.GraphicsContext;
import com.pelvaro.graphics.Region;
import com.pelvaro.hdx.client.LogHelper;

import java.io.IOException;

import geometry.Rect2;

class BlockGraphics {
  /**
   * Each command overwrites this rectangle, so its values are only valid until the next read.
   */
  private Rect2 block = new Rect2();
  
  public void cmdClippedSolidFill(GraphicsContext context, TwTwoReadStream s) throws IOException {
    s.readRectangle(block);
    context.useSolidColor();
    // Clipping is left to the context. The unclipped path below instead reports the area it
    // touched.
    context.blockFillClipped(block);
  }

  public void cmdSolidFill(GraphicsContext context, TwTwoReadStream s, Region region) throws IOException
	{
		s.readRectangle(block);
		context.useSolidColor();
		context.blockFillUnclipped(block);

	    // The rectangle is added as left, top, right, bottom edges. For example, x=10, y=20, width
	    // 30, height 5 adds 10,20 to 40,25.
	    if(region != null) {	    
          region.Add(block.getX(), block.getY(), block.getX() + block.getWidth(), block.getY() + block.getHeight());
          // The debug string is built only when this level is enabled.
          if(LogHelper.isLevelEnabled(3, 8L))
            LogHelper.logDebugStaticMethod(8L, "cmdSolidFill(): Adding rect " + block.getX() + "," 
                    + block.getY() + "-"
                    + (block.getX() + block.getWidth()) + "," 
                    + (block.getY() + block.getHeight()) +"[" 
                    + block.getWidth() + "x" + block.getHeight() + "]");
        }
	}

  public void newSolidColor(GraphicsContext ctx, TwTwoReadStream s) throws IOException {
    int fmt = ctx.getColorMode();
    // The bytes read depend on the color mode. Paletted modes read one signed byte as the color,
    // 16-bit reads an RGB16 value, and 24-bit reads RGB. Any other mode reads nothing and leaves
    // the current solid color unchanged.
    switch(fmt)
    {
    case BitmapDecoder.GCS_PALETTED_1BIT:
    case BitmapDecoder.GCS_PALETTED_4BIT:
    case BitmapDecoder.GCS_PALETTED_8BIT:
      ctx.setSolidColor(s.readByte());
      break;

    case BitmapDecoder.GCS_RGB_16BIT:
      ctx.setSolidColor(s.readRGB16());
      break;

    case BitmapDecoder.GCS_RGB_24BIT:
      ctx.setSolidColor(s.readRGB());
      break;
    }    
  }
}
