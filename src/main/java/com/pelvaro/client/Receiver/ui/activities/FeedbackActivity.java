package com.pelvaro.client.Receiver.ui.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.contracts.UrlErrorListener;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.sdk.core.api.CoreSdk;

import java.io.File;

import display.DeviceUtils;

/**
 * Feedback: the "FeedbackAction" extra (an ordinal of FeedBackChoice) picks the action. Sending
 * feedback has the feedback presenter turn the logs' support bundle into a Uri, then writes an
 * e-mail with it attached to the feedback address; rating opens the app's store page.
 */
public class FeedbackActivity extends BaseActivity implements UrlErrorListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int action = getIntent().getIntExtra("FeedbackAction", FeedBackChoice.SendFeedback.ordinal());
        if (action != FeedBackChoice.SendFeedback.ordinal()) {
            finish();
            return;
        }
        File logs = CoreSdk.getInstance(this).loggingGetSupportBundleZip();
        ReceiverModule.createFeedbackPresenter(this).notifyUrl(logs == null ? null : logs.getAbsolutePath());
    }

    @Override
    public void onLoadingChanged(boolean loading) {
    }

    /** The bundle's Uri, or null when it could not be had: the e-mail then goes without it. */
    @Override
    public void onDeepLink(Uri uri) {
        Uri attachment = uri == null ? null : DeviceUtils.getFileUri(this, uri.getPath());
        if (!sendEmail(this, getPackageManager(), getString(R.string.sendFeedback),
                new String[]{getString(R.string.feedback_address)}, getString(R.string.feedback_subject), "", attachment)) {
            Toast.makeText(this, R.string.EMAIL_CLIENT_NOT_INSTALLED, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    @Override
    public void onError(ErrorType errorType) {
        Toast.makeText(this, getString(R.string.ERROR_LOG_DOWNLOAD_FAILED, errorType), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false when no app on the device handles e-mail.
     */
    public static boolean sendEmail(Activity activity, PackageManager packageManager, String chooserTitle, String[] to,
                                    String subject, String body, Uri attachment) {
        Intent email = new Intent(Intent.ACTION_SEND)
                .setType("message/rfc822")
                .putExtra(Intent.EXTRA_EMAIL, to)
                .putExtra(Intent.EXTRA_SUBJECT, subject)
                .putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            email.putExtra(Intent.EXTRA_STREAM, attachment).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (email.resolveActivity(packageManager) == null) {
            return false;
        }
        activity.startActivity(Intent.createChooser(email, chooserTitle));
        return true;
    }

    /**
     * Opens the app's page in the store app, or on the web when there is none or when inStore is
     * false.
     */
    public static void launchRating(Activity activity, boolean inStore, String version) {
        String id = activity.getPackageName();
        Uri market = Uri.parse("market://details?id=" + id);
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + id);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, inStore ? market : web));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, web));
        }
    }
}
