/*
 * Plain holder pairing one bounding rectangle with an array of region rectangles.
 */
package com.pelvaro.client.module.vd.videomixingoverlaysdk;

import android.graphics.Rect;

public class LayoutRects {
    Rect bounds;
    Rect[] regions;
}
