package metrics;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The largest session frame, in pixels, that the app's heap can hold: a quarter of the heap the
 * device gives the app, spent on three 32-bit frames (the two frame buffers of a double-buffered
 * session and the screen copy). The session size calculators shrink larger sizes to it.
 */
public final class ScreenInfoProvider {
    private static final int BYTES_PER_PIXEL = 4;
    private static final int FRAMES = 3;

    private final Context context;

    private ScreenInfoProvider(Context context) {
        this.context = context;
    }

    public static ScreenInfoProvider of(Context context) {
        return new ScreenInfoProvider(context);
    }

    /** The pixel budget; 0 (no limit) when the heap size is not known. */
    public int get() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return 0;
        }
        long heapBytes = am.getMemoryClass() * 1024L * 1024L;
        return (int) Math.min(Integer.MAX_VALUE, heapBytes / 4 / (BYTES_PER_PIXEL * FRAMES));
    }
}
