package app.launcher;

import android.content.Context;
import android.content.Intent;

/**
 * Holds what a session launched through the process monitor was started from: the session
 * manager's context and the launch intent.
 */
public class SessionLauncher {
    private final Context context;
    private Intent intent;

    public SessionLauncher(Context context) {
        this.context = context;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }
}
