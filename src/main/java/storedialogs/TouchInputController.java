package storedialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import callback.UpdateDBCallback;
import callback.UpdateVDCallback;

/**
 * Base of the access-choice dialogs (a store's device storage and the like): builds an AlertDialog
 * around the subclass's view, keeps the access chosen with its radio buttons (0 none, 1 full,
 * 2 read only, 3 ask each time) and, unless a subclass sets its own buttons, hands it to the
 * callbacks on OK.
 */
public abstract class TouchInputController {
    protected final String storeUrl;
    protected final boolean fromSettings;
    private final Context context;
    private final UpdateDBCallback updateDBCallback;
    private final UpdateVDCallback updateVDCallback;
    protected int selectedAccess;
    public AlertDialog dialog;

    protected TouchInputController(String storeUrl, boolean fromSettings, Context context,
                                   UpdateDBCallback updateDBCallback, UpdateVDCallback updateVDCallback) {
        this.storeUrl = storeUrl;
        this.fromSettings = fromSettings;
        this.context = context;
        this.updateDBCallback = updateDBCallback;
        this.updateVDCallback = updateVDCallback;
    }

    protected abstract View createView(LayoutInflater inflater);

    /** Follows the radio buttons into selectedAccess. */
    protected void onViewCreated(View dialogView, Activity activity) {
        int[] buttons = {R.id.btnNoAccess, R.id.btnFullAccess, R.id.btnReadAccess, R.id.btnAskEverytime};
        for (int access = 0; access < buttons.length; access++) {
            final int value = access;
            RadioButton button = dialogView.findViewById(buttons[access]);
            button.setOnCheckedChangeListener((b, checked) -> { if (checked) selectedAccess = value; });
        }
    }

    protected void configureButtons(AlertDialog dialog) {
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.strOk), (d, which) -> {
            updateDBCallback.updateDB(selectedAccess);
            updateVDCallback.updateAccess(selectedAccess);
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.strCancel), (d, which) -> d.dismiss());
    }

    protected void configureTitle(AlertDialog dialog) {
    }

    public void show() {
        View view = createView(LayoutInflater.from(context));
        dialog = new AlertDialog.Builder(context).setView(view).create();
        onViewCreated(view, context instanceof Activity ? (Activity) context : null);
        configureTitle(dialog);
        configureButtons(dialog);
        dialog.show();
    }
}
