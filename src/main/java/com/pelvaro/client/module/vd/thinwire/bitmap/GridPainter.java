package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.hdx.client.ActionEvent;
import com.pelvaro.hdx.client.ActionListener;
import com.pelvaro.hdx.client.gui.DisplayCanvas;
import com.pelvaro.hdx.client.util.CatchUpTicker;
import com.pelvaro.hdx.client.util.TickListener;
import com.pelvaro.hdx.client.util.TickThread;

/**
 * Paints the portions of a frame buffer that have changed. The frame buffer is logically divided into a
 * 32x32 grid of blocks, and only blocks that have been marked dirty are painted.
 */
abstract class GridPainter implements TickListener, ActionListener
{
    static GridPainter create(final FrameBuffer aFrameBuffer,
            final ColorModel aColorModel, final int aWidth, final int aHeight, final DisplayCanvas aSurface, final boolean userInterfaceThread)
    {
        return new GridPainterAndroid(aFrameBuffer, aWidth, aHeight, aSurface);
    }

    // Members

    DisplayCanvas surface;

    final int width;
    final int height;

    private final int m_lineSkip;

    /**
     * A paintable frame buffer.
     */
    final FrameBuffer frameBuffer;

    // Static Members
    private final static int NROFGRIDCOLS = 32;
    private final static int NROFGRIDROWS = 32;
    private final static int REFRESH_RATE_INCREMENT = 5;
    private final static int TICK_PROPORTION_DENOMENATOR = 4;

    public final int getLineSkip()
    {
        return m_lineSkip;
    }

    private final int gridColSize;
    private final int gridRowSize;

    GridPainter(final FrameBuffer aFrameBuffer, final int aWidth, final int aLineSkip, final int aHeight, final DisplayCanvas aSurface)
    {
        surface = aSurface;
        height = aHeight;
        width = aWidth;

        m_lineSkip = aLineSkip;
        frameBuffer = aFrameBuffer;

        gridColSize = ((aWidth + NROFGRIDCOLS) - 1) / NROFGRIDCOLS;
        gridRowSize = ((aHeight + NROFGRIDROWS) - 1) / NROFGRIDROWS;

        if (aSurface != null)
            aSurface.setEventListener(this);
    }

    // Repaint functions
    private int refreshRate = 0; // displays per second
    private CatchUpTicker paintTimer;
    private int ticks = 0;
    private boolean dynamicRefreshRate = false;
    private final int[] dirtyRows = new int[NROFGRIDROWS];
    private volatile boolean gridDirty = false;
    private volatile boolean locked = false;

    public final void setLock(final boolean aLock)
    {
        locked = aLock;
    }

    public final void setRefreshRate(final int aRefreshRate)
    {
        int aRefreshRate0 = aRefreshRate;
        dynamicRefreshRate = false;
        if (aRefreshRate0 == 0)
        {
            dynamicRefreshRate = true; // dynamic rate
            aRefreshRate0 = 10;
        } else if (aRefreshRate0 < 0)
        {
            aRefreshRate0 = -(aRefreshRate0 * 1000);
        }

        updateRefreshRate(aRefreshRate0);
    }

    /**
     * Get a copy of the current dirty blocks and reset the dirty block list.
     *
     * @return <code>null</code> if there are no dirty blocks to paint or if
     *         the painter is locked
     */
    private synchronized int[] copyAndCleanDirtyRows()
    {
        if (gridDirty && !locked)
        {
            // Copy all the currently dirty blocks so that others can add dirty
            // blocks while we're painting.
            final int[] currDirtyBlocks = dirtyRows.clone();

            gridDirty = false;
            for (int row = 0; row < NROFGRIDROWS; row++)
                dirtyRows[row] = 0;
            return currDirtyBlocks;
        }
        return null;
    }

    /**
     * Appends a canvas update to the list of changes that will be drawn in the next paintDirtyRegion() call.
     *
     * @param aFirstRow The first grid row to mark
     * @param aLastRow The last grid row to mark
     * @param aMask The column bits to mark in each row
     */
    private synchronized void markNew(final int aFirstRow, final int aLastRow, final int aMask)
    {
        final int[] rows = dirtyRows;

        if (!gridDirty || (aMask == -1))
        {
            for (int row = aFirstRow; row <= aLastRow; row++)
                rows[row] = aMask;
        } else
        {
            for (int row = aFirstRow; row <= aLastRow; row++)
                rows[row] |= aMask;
        }

        gridDirty = true;
    }

    /**
     * Divide the entire frame buffer into blocks, and flush the dirty ones.
     */
    private void paintDirtyRegion()
    {
        final int[] currentblocks = copyAndCleanDirtyRows();

        if(currentblocks == null)
        {
            return;
        }

        for (int rowIxt = 0; rowIxt < NROFGRIDROWS; rowIxt++)
        {
            int cols = currentblocks[rowIxt];

            int lastcol = 0;
            while (cols != 0)
            {
                /* Move to bit index.  */
                while ((cols & 0xF) == 0)
                {
                    cols >>>= 4;
                    lastcol += 4;
                }
                while ((cols & 1) == 0)
                {
                    cols >>>= 1;
                    lastcol += 1;
                }

                int nextcol = lastcol + 1;
                cols >>>= 1;

                /* Now working through the ones.  */
                while ((cols & 0xF) == 0xF)
                {
                    cols >>>= 4;
                    nextcol += 4;
                }
                while ((cols & 1) == 1)
                {
                    cols >>>= 1;
                    nextcol += 1;
                }

                int colmask =
                    (int)((((long)1) << nextcol) - 1) ^ ((1 << lastcol) - 1);

                /* Now see how many following rows share the same columns.  */
                int lastrow = rowIxt + 1;
                while ((lastrow < NROFGRIDROWS) &&
                        ((currentblocks[lastrow] & colmask) == colmask))
                {
                    currentblocks[lastrow] ^= colmask;
                    lastrow++;
                }

                /* From box values to real coordinates.  */

                int xstart = lastcol * gridColSize;
                int xend = nextcol * gridColSize;
                int ystart = rowIxt * gridRowSize;
                int yend = lastrow * gridRowSize;

                if (xend > width)
                    xend = width;
                if (yend > height)
                    yend = height;

                int aBlockWidth = xend - xstart;
                int aBlockHeight = yend - ystart;
                if ((aBlockWidth > 0) && (aBlockHeight > 0))
                {
                    flushBlock(xstart, ystart, aBlockWidth, aBlockHeight);
                }

                lastcol = nextcol;
            }
        }
    }

    protected abstract void flushBlock(int aStartX, int aStartY, final int aBlockWidth, final int aBlockHeight);

    private final synchronized void tickWork()
    {
        if (dynamicRefreshRate)
        {
            ticks++;
            if ((paintTimer != null) && (ticks > (refreshRate >> 1)))
            {
                final int aTicksRedundant = paintTimer.takeMissedTicks();
                final int aOldRefreshRate = refreshRate;

                ticks = 0;

                if (aTicksRedundant == 0) // refresh rate too low
                {
                    // boost to get rid of waiting
                    updateRefreshRate(Math.min(aOldRefreshRate + (aOldRefreshRate >> 1), 10));
                } else if (aTicksRedundant <= (aOldRefreshRate / TICK_PROPORTION_DENOMENATOR))
                {
                    updateRefreshRate(Math.min(aOldRefreshRate + REFRESH_RATE_INCREMENT, 10));
                } else
                // we're missing sufficient ticks - slow down a bit
                {
                    updateRefreshRate(Math.max(aOldRefreshRate - aTicksRedundant, REFRESH_RATE_INCREMENT));
                }
            }
        }
    }

    private final synchronized void updateRefreshRate(final int aRefreshRate)
    {
        if (refreshRate != aRefreshRate)
        {
            refreshRate = aRefreshRate;

            final int period = 1000 / refreshRate;

            if (paintTimer == null)
            {
                paintTimer = new CatchUpTicker(this, period, "TW repaint timer");
                paintTimer.start();
            } else
            {
                paintTimer.setPeriod(period);
            }
        }
    }

    /**
     * Stops the repaint timer and detaches the surface, so that it no longer receives updates.
     */
    synchronized void release()
    {
        if (paintTimer != null)
        {
            paintTimer.cancel();
            paintTimer = null;
        }
        if (surface != null)
        {
            surface.onIdle();
            surface = null;
        }
    }

    /**
     * Paints any dirty blocks that have been changed. Does nothing if there are no dirty blocks.
     */
    final void flushIfDirty()
    {
        if (gridDirty && !locked)
            paintDirtyRegion();
    }

    /**
     * Marks a rectangular area of the canvas for repainting.
     *
     * @param aLeft The leftmost x of the area to clear
     * @param aTop The uppermost y of the area to clear
     * @param aWidth the width in pixels of the area to clear
     * @param aHeight The height in pixels of the area to clear
     */
    final void markRegionDirty(final int aLeft, final int aTop, final int aWidth,
            final int aHeight)
    {
        final int aSanitisedLeft = (aLeft < 0) ? 0 : aLeft;
        final int aSanitisedRight =  ((aSanitisedLeft + aWidth) > width) ? (width - aSanitisedLeft) : aWidth;
        final int aSanitisedTop = (aTop < 0) ? 0 : aTop;
        final int aSanitisedBottom = ((aSanitisedTop + aHeight) > height) ? (height - aSanitisedTop) : aHeight;
        final int aFirstCol = aSanitisedLeft / gridColSize;
        final int aLastCol = (aSanitisedLeft + aSanitisedRight - 1) / gridColSize;
        final int aFirstRow = aSanitisedTop / gridRowSize;
        final int aLastRow = (aSanitisedTop + aSanitisedBottom - 1) / gridRowSize;
        final int aFirstBit = (1 << aFirstCol) - 1;
        final int aLastBit = (2 << aLastCol) - 1;
        final int aNewBlocks = aFirstBit ^ aLastBit;
        markNew(aFirstRow, aLastRow, aNewBlocks);
    }


    @Override
    public abstract void actionPerformed(ActionEvent evt);

    /**
     * Calls paintDirtyRegion() periodically to repaint the dirty regions of the bitmaps. Called by a separate paint thread.
     *
     * @param tickTimer The TickThread that called this method.
     */
    @Override
    public final void tick(final TickThread tickTimer)
    {
        flushIfDirty();
        tickWork();
    }
}
