package launcher;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Starts the app's screens from any context: an intent started from a context that is not an
 * activity (the application, a service) opens a new task, as Android requires.
 */
public final class ActivityLauncher {

    private ActivityLauncher() {
    }

    public static void launchActivity(Context context, Class<?> activityClass) {
        startIntent(context, new Intent(context, activityClass));
    }

    /**
     * Opens activityClass with the extras and flags that intent carries.
     */
    public static void launchActivityWithIntent(Context context, Class<?> activityClass, Intent intent) {
        intent.setClass(context, activityClass);
        startIntent(context, intent);
    }

    public static void launchIntent(Context context, Intent intent) {
        startIntent(context, intent);
    }

    public static void start(Context context, Intent intent) {
        startIntent(context, intent);
    }

    public static void startActivity(Context context, Intent intent) {
        startIntent(context, intent);
    }

    public static void startIntent(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
