package app.prefs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 * A preferences page that the session shows as a dialog (WindowManager.Navigator): its title, the
 * view it inflates and binds to its stored values, and how it sets up the dialog around that view.
 */
public abstract class BasePrefsPage {
    /** The string resource of the page's title. */
    public abstract int getLayoutResId();

    public abstract View createView(LayoutInflater inflater);

    public abstract void bindView(View view, Activity activity);

    public abstract void configureDialog(AlertDialog dialog);

    public abstract void onDialogShown(AlertDialog dialog);
}
