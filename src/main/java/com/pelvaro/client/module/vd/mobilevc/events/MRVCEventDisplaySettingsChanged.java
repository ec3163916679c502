/*
 * Reports the current display to the host in a 42-byte event. The event carries the orientation,
 * the pixel size, the physical size in thousandths of an inch, the density and the raw dpi. All of
 * these are read from the MrVcDisplayInfo and its DisplayMetrics.
 */
package com.pelvaro.client.module.vd.mobilevc.events;

import android.util.DisplayMetrics;

import com.pelvaro.client.module.vd.ArrayWriter;
import com.pelvaro.client.module.vd.VdCommandHeader;
import com.pelvaro.client.module.vd.mobilevc.MrVcConstants;
import com.pelvaro.client.module.vd.mobilevc.MrVcDisplayInfo;
import com.pelvaro.client.module.wd.VirtualStream;

public class MRVCEventDisplaySettingsChanged {

    private static final int COMMAND_SIZE = 42;

    public static void send(VirtualStream stream, int transactionId, MrVcDisplayInfo displayInfo) throws IllegalArgumentException {
        if (stream == null || displayInfo == null) {
            throw new IllegalArgumentException();
        }

        DisplayMetrics displayInfoDisplayMetrics = displayInfo.getDisplayMetrics();
        // Every size field needs the metrics, so a missing set is rejected rather than sent as
        // zeros.
        if (displayInfoDisplayMetrics == null) {
            throw new IllegalArgumentException("Display info resultsin null metrics");
        }

        final int screenOrientation = displayInfo.getOrientation();
        final int screenWidthW  = displayInfoDisplayMetrics.widthPixels;
        final int screenHeightH = displayInfoDisplayMetrics.heightPixels;
        final float scaleDpiX = displayInfoDisplayMetrics.xdpi;
        final float scaleDpiY = displayInfoDisplayMetrics.ydpi;
        final int densityDpi = displayInfoDisplayMetrics.densityDpi;

        byte[] data = new byte[COMMAND_SIZE];
        int writeIndex = VdCommandHeader.serialize(
                data, 0, COMMAND_SIZE, MrVcConstants.EVENT_DISPLAY_SETTINGS_CHANGED, transactionId);

        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 36);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 63);// Unknown
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, screenOrientation);

        writeIndex = ArrayWriter.writeInt4(data, writeIndex, screenWidthW);// Width
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, screenHeightH);// height
        writeIndex = ArrayWriter.writeInt2(data, writeIndex, 32);// Unknown

        // Dividing pixels by dots per inch gives inches. For example, 1080 pixels at 420 dpi is
        // 2.571 inches, sent as 2571 after truncation. A dpi of 0 makes the quotient infinite, and
        // the int cast then yields Integer.MAX_VALUE.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, (int)(screenWidthW / scaleDpiX * 1000.0)); // width (1/1000 inch)
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, (int)(screenHeightH / scaleDpiY * 1000.0)); // height (1/1000 inch)

        // densityDpi is the generalized density that Android reports. The two fields after it
        // carry the exact xdpi and ydpi with their fractions dropped.
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, densityDpi);// Density

        writeIndex = ArrayWriter.writeInt4(data, writeIndex, (int)scaleDpiX); // Screen width dpi
        writeIndex = ArrayWriter.writeInt4(data, writeIndex, (int)scaleDpiY); // Screen height dpi

        stream.writeBytes(data, 0, COMMAND_SIZE);
    }
}
