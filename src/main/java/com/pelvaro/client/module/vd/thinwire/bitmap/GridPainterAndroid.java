package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.hdx.client.ActionEvent;
import com.pelvaro.hdx.client.gui.DisplayCanvas;

/**
 * Concrete grid painter that pushes dirty blocks of an Android frame buffer to the display surface.
 *
 */
final class GridPainterAndroid extends GridPainter
{
    public GridPainterAndroid(final FrameBuffer aFrameBuffer, final int aWidth, final int aHeight, final DisplayCanvas aSurface)
    {
        super(aFrameBuffer, aWidth, aWidth, aHeight, aSurface);
    }

    /**
     * Do the appropriate update to the areas of the bitmap that has been earmarked
     */
    @Override
    protected void flushBlock(final int aStartX, final int aStartY, final int aBlockWidth, final int aBlockHeight)
    {
        surface.updateFrame(aStartX, aStartY, aBlockWidth, aBlockHeight, width,
                             height, frameBuffer.getBasePixels());
    }

    @Override
    public void actionPerformed(final ActionEvent evt)
    {
        markRegionDirty(0, 0, width, height);
    }
}
