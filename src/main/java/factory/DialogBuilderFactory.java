package factory;

import android.app.Activity;

import com.pelvaro.auth.ui.DialogBuilder;

/**
 * Makes the builder of the sign-in dialogs shown in an activity.
 */
public interface DialogBuilderFactory {
    DialogBuilder createDialogBuilder(Activity activity);
}
