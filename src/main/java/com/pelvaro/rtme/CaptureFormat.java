/*
 * A value describing one capture option: an image format code, an output size and a frame-rate
 * range, as built by CameraService.getSupportedFormats.
 */
package com.pelvaro.rtme;

import android.util.Range;
import android.util.Size;

public class CaptureFormat {
    int format;
    Range<Integer> frameRate;
    Size size;

    CaptureFormat(int format, Size size, Range<Integer> framerate) {
        this.format = format;
        this.size = size;
        this.frameRate = framerate;
    }

    /**
     * True only when the format code, size and range all match.
     */
    public boolean equals(CaptureFormat format) {
        return this.format == format.format && this.size.equals(format.size) && this.frameRate.equals(format.frameRate);
    }

    public int getHeight() {
        return this.size.getHeight();
    }

    /**
     * The upper bound of the range, which getSupportedFormats derives from the minimum frame
     * duration.
     */
    public int getMaxFrameRate() {
        return this.frameRate.getUpper().intValue();
    }

    public int getMinFrameRate() {
        return this.frameRate.getLower().intValue();
    }

    public int getWidth() {
        return this.size.getWidth();
    }
}
