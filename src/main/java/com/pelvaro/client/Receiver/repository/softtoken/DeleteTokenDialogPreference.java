/*
 * A preference row that asks for confirmation when tapped and then deletes the soft token stored
 * on the device. The yes and no buttons share one listener, and only the positive button runs
 * deleteToken. That method deletes the token and broadcasts a token refresh, or shows an error
 * dialog when no token exists or deletion fails.
 */
package com.pelvaro.client.Receiver.repository.softtoken;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.preference.Preference;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.hdx.client.gui.DialogHelper;
import com.rsa.securidlib.exceptions.SecurIDLibException;

public class DeleteTokenDialogPreference extends Preference
{

    private OnPreferenceClickListener clickListener;

    public DeleteTokenDialogPreference(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Both constructors register the same listener, so each inflation path gets the confirm
        // flow.
        clickListener = (preference) -> onDeleteClick(preference);
        setOnPreferenceClickListener(clickListener);
    }

    public DeleteTokenDialogPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        clickListener = (preference) -> onDeleteClick(preference);
        setOnPreferenceClickListener(clickListener);
    }

    private boolean onDeleteClick(Preference preference)
    {
        try
        {
            Resources resources = getContext().getResources();
            String title = resources.getString(R.string.strDeleteToken);
            String message = resources.getString(R.string.strDeleteTokenMsg);
            showConfirmDialog(title, message);
        }
        catch (Exception e)
        {
            AppLog.error("DeleteTokenDialogPref", "Failed to start the delete flow: " + e);
        }

        // Returns true to mark the click handled even when building the dialog failed and was only
        // logged.
        return true;
    }

    private void onDialogButtonClick(DialogInterface dialog, int which)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            deleteToken();
        }
    }

    void deleteToken()
    {
        try
        {
            // A new manager is created for each delete. The refresh broadcast goes out only after
            // a successful delete, and a library failure from hasTokens or deleteToken shows the
            // delete-error message.
            RsaTokenManager securID = new RsaTokenManager(getContext());
            if (securID.hasTokens())
            {
                securID.deleteToken();
                TokenFileRefreshReceiver.sendRefreshBroadcast(getContext());
            }
            else
            {
                DialogHelper.showMessageWithTitleRes(getContext(), R.string.strRSAErrorTitle, R.string.strRSANoTokenFound);
            }
        }
        catch (SecurIDLibException se)
        {
            DialogHelper.showMessageWithTitleRes(getContext(), R.string.strRSAErrorTitle, R.string.strRSATokenDeleteError);
        }
    }

    public void showConfirmDialog(String title, String message)
    {
        DialogInterface.OnClickListener listener = (dialog, which) -> onDialogButtonClick(dialog, which);
        Resources resources = getContext().getResources();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());

        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(resources.getString(R.string.yes), listener);
        // The negative button shares the listener, but onDialogButtonClick ignores it, so choosing
        // no just closes the dialog.
        dialogBuilder.setNegativeButton(resources.getString(R.string.no), listener);

        dialogBuilder.show();
    }
}
