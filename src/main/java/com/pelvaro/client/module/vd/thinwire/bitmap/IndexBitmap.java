/*
 * Holds an image as one byte per pixel, optionally paired with an int or byte palette whose kind
 * is tracked by the inherited type code (2 none, 1 int, 3 byte). Every factory funnels through
 * make(xSize, ySize), which first tries to take a recycled instance from the shared static stock
 * through grab and allocates only when none comes back. decode validates the size, obtains a
 * bitmap that way and fills its pixels through BitmapDecoder according to the codec code.
 * getPixels copies a rectangle into another bitmap of the same palette kind, and release hands the
 * pixel array size back to the inherited stock logic.
 */
package com.pelvaro.client.module.vd.thinwire.bitmap;

import com.pelvaro.client.module.vd.thinwire.two.BitmapDecoder;
import com.pelvaro.client.module.vd.thinwire.two.TwTwoReadStream;

import java.io.IOException;
import java.net.ProtocolException;
import java.util.Vector;

import geometry.Rect2;

public class IndexBitmap extends Bitmap
{
    /**
     * Passed together with the stock to the inherited grab and release calls.
     */
    private static final int STOCK_PARTITION_POWER = 8;
    private static final Vector stock = new Vector();
    /**
     * Changed only by addClient and removeClient; removeClient passes the already decremented
     * count to reduceStock.
     */
    private static int noClients = 0;
    /**
     * Capacity of pixels in elements; resize reallocates only when a new area exceeds it, so the
     * array can be larger than the current xSize * ySize.
     */
    private int arraySize;
    byte[] pixels;
    int alphaPixel = -1; /* Transparent pixel. -1 indicates no transparent pixel */
    /**
     * An int[] when the type is 1, a byte[] when it is 3 and null at type 2; the getters check the
     * type before casting.
     */
    private Object palette;

    private IndexBitmap(final int xSize, final int ySize)
    {
        super(xSize, ySize);
        this.arraySize = xSize * ySize;
        setType(2); // no palette
    }

    public static void addClient()
    {
        noClients++;
    }

    private byte[] createPixels(final int xSize, final int ySize)
    {
        return new byte[xSize * ySize];
    }

    static final IndexBitmap decode(final int xSize, final int ySize, final TwTwoReadStream stream, final int totalDataLength, final int subProtocolCode)
        throws IOException
    {
        // The product is formed in long so it cannot wrap: 70000 x 70000 gives 4,900,000,000,
        // which exceeds Integer.MAX_VALUE and is rejected. A zero width or height passes.
        if ((xSize < 0) || (ySize < 0) || (((long) xSize * ySize) > Integer.MAX_VALUE))
        {
            throw new ProtocolException("TW2 protocol error - invalid bitmap size: " + xSize + "x" + ySize);
        }
        final IndexBitmap bmp = IndexBitmap.make(xSize, ySize);
        // Codes 1 and 2 make the same rleDecompress2D call with identical arguments.
        switch (subProtocolCode)
        {
            case 0:
            {
                // uncompressed
                BitmapDecoder.expandNullBitmap(totalDataLength, xSize, ySize, stream, bmp.pixels);
                break;
            }

            case 1:
            {
                // RLE, interleaved planes
                BitmapDecoder.rleDecompress2D(totalDataLength, xSize, ySize, stream, bmp.pixels);
                break;
            }

            case 2:
            {
                // RLE, separated planes
                BitmapDecoder.rleDecompress2D(totalDataLength, xSize, ySize, stream, bmp.pixels);
                break;
            }

            default:
            {
                throw new ProtocolException("TW2 protocol error - invalid codec type: " + subProtocolCode);
            }
        }
        return bmp;
    }

    public static IndexBitmap make(final int xSize, final int ySize)
    {
        // A null result means the stock had nothing usable, so a fresh bitmap and pixel array are
        // built; a reused bitmap keeps its existing pixel array.
        IndexBitmap bmp = (IndexBitmap) grab(xSize, ySize, STOCK_PARTITION_POWER, stock);

        if (bmp == null)
        {
            bmp = new IndexBitmap(xSize, ySize);
            bmp.pixels = bmp.createPixels(xSize, ySize);
        }

        return bmp;
    }

    public static void removeClient()
    {
        Bitmap.reduceStock(stock, --noClients);
    }

    int[] getIntPalette()
    {
        final int aType = getType();
        return (aType == 1) ? (int[]) palette : null;
    }

    byte[] getBytePalette()
    {
        final int aType = getType();
        return (aType == 3) ? (byte[]) palette : null;
    }

    @Override
    public Bitmap getPixels(final Rect2 rect)
    {
        final IndexBitmap dst;
        // The int and byte palette cases hand this bitmap's own palette array to the copy, so both
        // bitmaps share it.
        switch (this.getType())
        {
            case 2: // no palette
                dst = IndexBitmap.make(rect.getWidth(), rect.getHeight());
                break;
            case 1: // int palette
                dst = IndexBitmap.make(rect.getWidth(), rect.getHeight(), (int[]) palette);
                break;
            case 3: // byte palette
                dst = IndexBitmap.make(rect.getWidth(), rect.getHeight(), (byte[]) palette);
                break;
            default:
                dst = IndexBitmap.make(rect.getWidth(), rect.getHeight());
        }

        // Rows are laid out with a stride of getLineSkip(): with a skip of 100 and a rectangle at
        // (10, 5), copying starts at 5 * 100 + 10 = 510 and each row moves on by another 100.
        int inOffset = (rect.getY() * getLineSkip()) + rect.getX();
        final int inLineSkip = getLineSkip();

        for (int i = 0; i < rect.getHeight(); i++)
        {
            System.arraycopy(this.pixels, inOffset, dst.pixels, (i * rect.getWidth()), rect.getWidth());
            inOffset += inLineSkip;
        }

        return dst;
    }

    @Override
    public void release()
    {
        // pixels.length is the real capacity, which can exceed the current area after a shrinking
        // resize. The palette and type are reset so a bitmap later taken from the stock starts
        // without a palette.
        release(pixels.length, STOCK_PARTITION_POWER, stock, noClients);
        palette = null;
        setType(2);
        outlined = false;
    }

    @Override
    protected void resize(final int xSize, final int ySize)
    {
        super.resize(xSize, ySize);

        final int newSize = xSize * ySize;

        if (arraySize < newSize)
        {
            pixels = null;
            pixels = createPixels(xSize, ySize);
            arraySize = newSize;
        }
    }

    public void setAlphaPixel(final int pixel)
    {
        this.alphaPixel = pixel;
    }

    @Override
    public void setPalette(final byte[] palette)
    {
        this.palette = palette;
        setType((palette == null) ? 2 : 3);
    }

    /**
     * Ignored unless a byte palette is attached.
     */
    protected void setPaletteEntry(final int index, final byte entry)
    {
        if (getType() == 3)
            ((byte[]) palette)[index] = entry;
    }

    @Override
    public void setPalette(final int[] palette)
    {
        this.palette = palette;
        setType((palette == null) ? 2 : 1);
    }

    /**
     * With a byte palette the value keeps only its low 8 bits; with no palette the call does
     * nothing.
     */
    protected void setPaletteEntry(final int index, final int entry)
    {
        switch (getType())
        {
            case 1:
                ((int[]) palette)[index] = entry;
                break;
            case 3:
                ((byte[]) palette)[index] = (byte) entry;
                break;
        }
    }

    private static IndexBitmap make(final int xSize, final int ySize, final byte[] palette)
    {
        final IndexBitmap bitmapX = IndexBitmap.make(xSize, ySize);
        bitmapX.setPalette(palette);

        return bitmapX;
    }

    /**
     * A null palette leaves the type at 2, as set by the two-argument constructor.
     */
    protected IndexBitmap(final int xSize, final int ySize, final byte[] palette)
    {
        this(xSize, ySize);
        if (palette != null)
            setPalette(palette);
    }

    private static IndexBitmap make(final int xSize, final int ySize, final int[] palette)
    {
        final IndexBitmap bitmapX = IndexBitmap.make(xSize, ySize);
        bitmapX.setPalette(palette);

        return bitmapX;
    }

    protected IndexBitmap(final int xSize, final int ySize, final int[] palette)
    {
        this(xSize, ySize);

        if (palette != null)
            setPalette(palette);
    }

    private static IndexBitmap make(final int xSize, final int ySize, final byte[] pixels, final int inSkip)
    {
        final IndexBitmap bitmapX = IndexBitmap.make(xSize, ySize);

        // The source is read as one packed block of xSize * ySize bytes starting at offset inSkip,
        // with no per-row stride.
        System.arraycopy(pixels, inSkip, bitmapX.pixels, 0, xSize * ySize);

        return bitmapX;
    }

    public static IndexBitmap make(final int xSize, final int ySize, final byte[] pixels, final int inSkip, final byte[] palette)
    {
        final IndexBitmap bitmapX = IndexBitmap.make(xSize, ySize, pixels, inSkip);

        bitmapX.setPalette(palette);

        return bitmapX;
    }

    public static IndexBitmap make(final int xSize, final int ySize, final byte[] pixels, final int[] palette)
    {
        final IndexBitmap bitmapX = IndexBitmap.make(xSize, ySize);
        // The caller's array is installed as is, not copied, and arraySize keeps its previous
        // value.
        bitmapX.pixels = pixels;
        bitmapX.setPalette(palette);

        return bitmapX;
    }
}
