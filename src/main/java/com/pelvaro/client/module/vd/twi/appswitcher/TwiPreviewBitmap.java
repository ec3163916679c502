package com.pelvaro.client.module.vd.twi.appswitcher;

import java.io.ByteArrayOutputStream;

/** The last preview bitmap of a window, kept so that a differential preview can be applied to it. */
public class TwiPreviewBitmap {
    private final ByteArrayOutputStream previousBitmapData = new ByteArrayOutputStream();
    private int width;
    private int height;

    public ByteArrayOutputStream getPreviousBitmapData() {
        return previousBitmapData;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
