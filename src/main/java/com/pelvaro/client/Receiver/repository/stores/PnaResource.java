/*
 * Resource that keeps its icons per pixel size, with a default bitmap as fallback and a type name
 * taken from a label set after construction. Sizes arrive as strings and are parsed into the int
 * keys of a SparseArray.
 */
package com.pelvaro.client.Receiver.repository.stores;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.net.URL;

public class PnaResource extends Resource {

    private final SparseArray<Bitmap> bitmapsBySize = new SparseArray<Bitmap>();

    private String label;

    private Bitmap defaultBitmap;

    public PnaResource(final String resourceId) {
        super(resourceId);
    }

    @Override
    public String getTypeName() {
        return this.label;
    }

    @Override
    public URL getLaunchUrl() {
        return null;
    }

    @Override
    public synchronized Bitmap getBitmap() {
        // Looks up the bitmap stored for getMaxSize(). For example, if only size 32 was set and
        // getMaxSize() gives 48, the default bitmap is returned, which is null until
        // setDefaultBitmap runs.
        final Integer maxBitmapSize = this.getMaxSize();
        final Bitmap bitmap = this.bitmapsBySize.get(maxBitmapSize);
        return (bitmap == null) ? this.defaultBitmap : bitmap;
    }

    @Override
    public String toString() {
        return "PNAResource{" + super.toString() + "}";
    }

    public void setBitmapForSize(final String sizeString, final Bitmap bitmap) {
        // A non-numeric size such as "large" throws NumberFormatException before anything is
        // stored; a repeated size replaces the earlier bitmap.
        final Integer sizeInt = Integer.parseInt(sizeString);
        this.bitmapsBySize.put(sizeInt, bitmap);
    }

    public void setDefaultBitmap(final Bitmap bitmap) {
        this.defaultBitmap = bitmap;
    }

    public void setLabel(final String name) {
        this.label = name;
    }
}
