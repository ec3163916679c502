package analytics;

import android.content.Context;

/**
 * Names the app in analytics labels: its package, which tells the app's flavours apart.
 */
public final class AppIdentifier {
    private AppIdentifier() {
    }

    public static String getIdentifier(Context context) {
        return context.getPackageName();
    }
}
