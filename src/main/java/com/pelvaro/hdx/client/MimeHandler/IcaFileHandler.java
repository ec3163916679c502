/*
 * An activity that receives an ICA launch intent and turns it into a session launch or an error
 * dialog. onCreate sets the launcher choice and either handles the intent at once or waits until
 * the privacy compliance dialog calls back. handleIntent checks the personal-profile state, then
 * the launch flags and URI scheme, and passes accepted intents to handleIcaIntent. That method
 * runs an IcaLoadTask on the URI or on the file-name extra, and onFileTypeResolved either starts a
 * launcher activity and finishes this one, or shows a dialog whose button finishes it. The two
 * static flags are shared by every instance and by the static helpers.
 */
package com.pelvaro.hdx.client.MimeHandler;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import display.DeviceUtils;

import app.logging2.Logger2;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

import com.pelvaro.client.baidu.BaiduHelper;
import com.pelvaro.hdx.client.HdxUtil;
import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;
import com.pelvaro.hdx.client.gui.DialogHelper;
import com.pelvaro.hdx.client.gui.DisplayUtils;
import com.pelvaro.hdx.client.gui.launcherActivity.HDXEngineLauncherActivity;

import kotlin.Unit;

import multiwindow.LaunchHelper;
import icafile.IcaLoadParams;
import icafile.IcaLoadResult;
import icafile.IcaLoadTask;

import analytics.AnalyticsTracker;

import java.io.Serializable;

/**
 * This class is responsible for launching the correct activity based on the type of the underlying intent.
 * If this intent is referring to an ICA file, the launcher activity is started.
 */
public class IcaFileHandler extends FragmentActivity {
    /**
     * Turns on the multi-window path. It picks the flag mask used in getLaunchFlags, adds the
     * adjacent and multiple-task flags plus the "isMultiWindow" extra in launchIcaSession, and
     * tries LaunchHelper before the direct start.
     */
    private static boolean multiWindow = false;
    /**
     * onCreate overwrites this on every creation, so the last activity created decides it for all
     * of them. True picks HDXEngineLauncherActivity, false picks HDXRVALauncherActivity.
     */
    private static boolean useEngineLauncher = true;

    /**
     * Tries to launch the session through the multi-window helper.
     */
    public static boolean tryMultiWindowLaunch(final Activity caller, String fileName, Runnable startTask, Runnable endTask) {
        // Returns the helper's answer. When it is false, launchIcaSession starts the activity and
        // finishes the caller itself.
        return LaunchHelper.tryLaunch(caller, fileName, false, startTask, null, endTask, false);
    }

    private static void showInvalidIcaDialog(final Activity caller) {
        DialogHelper.showDialog(caller, "Cannot launch session", "Invalid ICA File",
                (dialog, button) -> finishOnInvalidIca(caller, dialog, button), R.string.dialogButtonText, null, 0, null, 0);
    }

    /**
     * The title and message start as generic text, which the default case and unlisted types keep.
     * For FILE_TYPE_UNKNOWN with MIME type "application/pdf", the message reads "The provided file
     * is of type application/pdf, which is not supported…". A null MIME type shows "Unknown"
     * instead.
     */
    private static void showUnsupportedFileDialog(final Activity caller, final Intent intent, final FileType type) {

        String errorString = "The provided file is not supported by HDX.  Please ensure that you are using a supported product for launching.";
        String errorTitle = "Unsupported file type";

        String mimeType = intent.getType();
        switch (type) {
            case FILE_TYPE_UNKNOWN:
            case FILE_TYPE_SERVICE_RECORD:
            case FILE_TYPE_RSA:
                errorString = "The provided file is of type ";
                errorString += (mimeType == null ? "Unknown" : mimeType);
                errorString += ", which is not supported by HDX.  Please ensure that you are using a supported product for launching.";
                break;

            // An invalid file gets the malformed-ICA text only when its MIME type is exactly
            // "application/x-ica". Any other type gets the same text as the unknown case.
            case FILE_TYPE_INVALID:
                if ("application/x-ica".equals(mimeType)) {
                    errorString = "The provided ICA file is malformed or otherwise invalid.  Please ensure that the product you are using for launching is correct.  Contact your administrator for assistance.";
                } else {
                    errorString = "The provided file is of type ";
                    errorString += (mimeType == null ? "Unknown" : mimeType);
                    errorString += ", which is not supported by HDX.  Please ensure that you are using a supported product for launching.";
                }
                break;
            case FILE_ACCESS_SECURITY_EXCEPTION:
                // This is the only case that takes its title and message from string resources,
                // not from literals.
                errorTitle = caller.getResources().getString(R.string.securityErrorTitle);
                errorString = caller.getResources().getString(R.string.securityErrorMessage);
                break;
            case FILE_ACCESS_PENDING_MEDIA_EXCEPTION:
                errorString = "The ICA file that you provided is in pending state. Ensure that the file is saved and retry. Contact your system administrator for further assistance.";
                break;
            default:
                break;
        }

        DialogHelper.showDialog(caller, errorTitle, errorString,
                (dialog, button) -> finishOnUnsupportedFile(caller, dialog, button), R.string.dialogButtonText, null, 0, null, 0);
    }

    private static void showInvalidIntentDialog(final Activity caller) {
        DialogHelper.showDialog(caller, "Cannot launch session", "Invalid launch Intent parameters.  Please ensure that you're launching in a supported manner",
                (dialog, button) -> finishOnInvalidIntent(caller, dialog, button), R.string.dialogButtonText, null, 0, null, 0);
    }

    /**
     * Keeps only those of the intent's own flags that fall in the mask for the current mode. For
     * example, in single-window mode an intent with NEW_TASK and SINGLE_TOP yields just NEW_TASK.
     * The multi-window mask has no CLEAR_TOP, so that bit never survives there.
     */
    private int getLaunchFlags(Intent intent) {
        int mask;

        if (multiWindow) {
            mask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT;
        } else {
            mask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
        }

        return intent.getFlags() & mask;
    }

    private static void handleIcaIntent(final Activity caller, Intent intent)
    {
        // An intent needs either a data URI or the "IntentKeyIcaFile" extra. With neither, it gets
        // the invalid-ICA dialog and no task is created.
        if (intent.getData() == null && !intent.hasExtra("IntentKeyIcaFile")) {
            Logger2.warn("IcaFileHandler", "No Intent Data found - bailing");
            showInvalidIcaDialog(caller);
        } else {
            DeviceUtils.setActionBarTitleEnabled(caller, false);
            DisplayUtils.setActionBarIcon(caller, R.drawable.actionBarIcon);
            // The callback captures the original intent, so its extras and flags are still at hand
            // when the load result arrives. The task does nothing until execute is called below.
            AsyncTask<IcaLoadParams, Void, IcaLoadResult> task = new IcaLoadTask(result -> onFileTypeResolved(intent, caller, result));

            IcaLoadParams params = new IcaLoadParams();
            params.setContentResolver(caller.getContentResolver());
            params.setUri(intent.getData());
            // The URI takes priority over the extra. A non-String extra shows the error dialog,
            // and the task is not run.
            if(params.getUri() == null){
                Serializable iId = intent.getSerializableExtra("IntentKeyIcaFile");
                if(iId instanceof String){
                    params.setFileName((String)iId);
                } else {
                    showInvalidIntentDialog(caller);
                    return;
                }
            }
            // Missing extra means false.
            params.setScServiceDetected(intent.getBooleanExtra("ScServiceDetected", false));

            // AsyncTask.execute runs the load off the UI thread. The result comes back only
            // through the callback passed in above.
            task.execute(params);
        }
    }

    private static void finishOnInvalidIca(final Activity caller, DialogInterface i, int button) {
        caller.finish();
    }

    private static void finishOnUnsupportedFile(final Activity caller, DialogInterface i, int button) {
        caller.finish();
    }

    private static void finishOnInvalidIntent(final Activity caller, DialogInterface i, int button) {
        caller.finish();
    }

    /**
     * On an ICA result, the original extras are copied first and "IntentKeyIcaFile" is written
     * after them. The resolved file name therefore replaces any value the incoming extra had; with
     * the opposite order the old value would win.
     */
    private static void onFileTypeResolved(Intent intent, final Activity caller, IcaLoadResult result) {
        if (result.getFileType() == FileType.FILE_TYPE_ICA) {
            Intent launcherIntent;
            if(useEngineLauncher) {
                launcherIntent = new Intent(caller, HDXEngineLauncherActivity.class);
            } else {
                launcherIntent = new Intent(caller, com.pelvaro.hdx.client.gui.launcherActivity.HDXRVALauncherActivity.class);
            }

            Bundle data = intent.getExtras();
            if (data != null) {
                launcherIntent.putExtras(data);
            }

            launcherIntent.putExtra("IntentKeyIcaFile", result.getFileName());
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIcaSession(caller, launcherIntent, result.getFileName());
        } else {
            // For any non-ICA result, every extra and the raw flags are logged before the dialog,
            // so an unsupported launch leaves a record of what it carried.
            Logger2.info("IcaFileHandler", "Bundle data : ");
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                for (String key : bundle.keySet()) {
                    Logger2.info("IcaFileHandler", key + " : " + bundle.get(key));
                }
            }
            int flags = intent.getFlags();
            Logger2.info("IcaFileHandler", "Flags value : " + flags);
            Logger2.info("IcaFileHandler", "Value of FLAG_GRANT_READ_URI_PERMISSION: " + (flags & 1));

            showUnsupportedFileDialog(caller, intent, result.getFileType());
        }
    }

    /**
     * Does nothing once the activity is finishing or destroyed, so a start or end task that runs
     * after that point is ignored.
     */
    static private void startActivitySafely(Activity activity, Intent launcherIntent) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.startActivity(launcherIntent);
        }
    }

    static private void finishActivitySafely(Activity activity) {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            activity.finish();
        }
    }

    /**
     * Lets the compliance dialog's Kotlin callback reuse the same handling onCreate would do. It
     * hands back null as the Unit result.
     */
    private Unit parseIntentLater(Intent intent) {
        handleIntent(intent);

        return null;
    }

    /**
     * Without multi-window, or when the helper declines, the launcher is started and only then is
     * this activity finished.
     */
    public static void launchIcaSession(final Activity caller, Intent launcherIntent, String filename) {
        if (multiWindow) {
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_LAUNCH_ADJACENT);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            launcherIntent.putExtra("isMultiWindow", true);
        }

        Runnable startTask = () -> startActivitySafely(caller, launcherIntent);
        Runnable endTask = () -> finishActivitySafely(caller);

        // Because of short-circuit evaluation, the helper is only tried in multi-window mode.
        if ((!multiWindow || !tryMultiWindowLaunch(caller, filename, startTask, endTask))) {
            startTask.run();
            endTask.run();
        }
    }

    /**
     * Handles the incoming launch intent.
     */
    private void handleIntent(Intent intent) {
        // Check if CWA is disabled
        if (HdxUtil.isPersonalProfileCwaDisabled(getApplicationContext())) {
            // When the personal-profile check fails, the app is restarted and this activity is
            // finished. The method returns before the analytics event.
            Logger2.debug("IcaFileHandler", "CWA disabled");
            HdxUtil.restartApp(this);
            finish();
            return;
        } else {
            Logger2.debug("IcaFileHandler", "CWA not disabled");

            // Both accepted and rejected intents reach the analytics event after this branch.
            String scheme = intent.getScheme();
            int launchFlags = getLaunchFlags(intent);

            // && binds tighter than ||, so an intent is accepted when CLEAR_TOP is set in
            // single-window mode, or NEW_TASK is set, or the scheme is "file" or "content" in any
            // letter case. For example, a content URI with no flags passes, while an intent with
            // another scheme and neither flag gets the invalid-intent dialog.
            if ((launchFlags & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && (multiWindow == false) ||
                    ((launchFlags & Intent.FLAG_ACTIVITY_NEW_TASK) != 0) ||
                    (scheme != null && scheme.equalsIgnoreCase("file"))||
                    (scheme != null && scheme.equalsIgnoreCase("content"))) {
                handleIcaIntent(this, intent);
            } else {
                this.showInvalidIntentDialog(this);
            }
        }
        // Track source of session launch
        AnalyticsTracker.getInstance().trackEvent("Source_of_Session_launch",
                "Source_of_Session_Launch",
                "Web_Launch_Source");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before the intent is handled, so the launcher choice is already set when
        // onFileTypeResolved reads it.
        useEngineLauncher = DeviceUtils.isArcDevice(this) && HdxUtil.isLegacyMode();
        Intent intent = getIntent();
        // A missing intent still gets a dialog, but finish is called straight away without waiting
        // for the button.
        if (intent == null) {
            showInvalidIcaDialog(this);
            finish();
            return;
        }

        // While the compliance dialog is up, nothing from the intent is handled. Handling starts
        // only from the dialog's callback.
        if (BaiduHelper.shouldShowPrivacyPolicy(this)) {
            BaiduHelper.showComplianceDialog(this, getSupportFragmentManager(),
                    () -> parseIntentLater(intent));
        } else {
            handleIntent(intent);
        }
    }
}
