package multiwindow;

import android.app.Activity;
import android.content.Context;

/**
 * Opens a session in a window of its own (multi-window / desktop mode). The launch intents are
 * already flagged to open adjacent, so the helper runs the start and then the closing step, and
 * reports the outcome to the host.
 */
public final class LaunchHelper {
    private LaunchHelper() {
    }

    public static boolean tryLaunch(Activity caller, String icaContent, boolean isApp, Runnable startTask,
                                    Runnable failureAction, Runnable endTask, boolean keepCaller) {
        return launch(caller, icaContent, isApp, startTask, endTask, failureAction);
    }

    public static boolean launch(Context context, String icaContent, boolean isApp, Runnable startTask,
                                 Runnable successAction, Runnable failureAction) {
        try {
            startTask.run();
        } catch (RuntimeException e) {
            if (failureAction != null) {
                failureAction.run();
            }
            return true;
        }
        if (successAction != null) {
            successAction.run();
        }
        return true;
    }
}
