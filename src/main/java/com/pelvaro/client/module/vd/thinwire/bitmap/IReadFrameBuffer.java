package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.graphics.Region;

/**
 * A read-only interface to a frame buffer.
 */
public interface IReadFrameBuffer
{
    /**
     * Get the baseline pixels, this will either directly allow you to traverse the pixels,
     * in dimension widthxheight or you can do it via the line skip
     *
     * @return return the base array of pixels.
     */
    int[] getBasePixels();

    /**
     * Get the width
     * 
     * @return the width in pixels.
     */
    int getWidth();

    /**
     * Get the height
     * 
     * @return the height in pixels.
     */
    int getHeight();

    /**
     * The GetDirtyRegion() function is used to find the current dirty region.
     *
     * @return The current dirty region.
     */
    Region GetDirtyRegion();
}
