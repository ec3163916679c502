package dialogs;

import android.app.Activity;

/**
 * A queued dialog that builds and shows itself on the activity that DialogQueue hands it.
 */
public abstract class SimpleDialog extends QueuedDialog {
    public abstract void show(Activity activity);
}
