package m6;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.ApplicationInfo;

/**
 * Per-activity access to the limits that session sizing reads: TwTwoDriver caps the session
 * resolution by the memory limit, the app's heap in MiB.
 */
public final class PreferenceAccess {
    private final Activity activity;

    private PreferenceAccess(Activity activity) {
        this.activity = activity;
    }

    public static PreferenceAccess forActivity(Activity activity) {
        return new PreferenceAccess(activity);
    }

    public int getMemoryLimit() {
        ActivityManager manager = activity.getSystemService(ActivityManager.class);
        boolean largeHeap = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        return largeHeap ? manager.getLargeMemoryClass() : manager.getMemoryClass();
    }
}
