/*
 * Decides whether a launch may use the multi-window path and, if so, performs it, reporting
 * whether it took the session.
 */
package app.launch;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

public interface MultiWindowHandler {
    boolean handleSession(LaunchHost launchHost, Context context, String icaFilePath, boolean isAppResource, Runnable launchTask);
    boolean isMultiWindowSupported(Activity activity, Configuration configuration);
}
