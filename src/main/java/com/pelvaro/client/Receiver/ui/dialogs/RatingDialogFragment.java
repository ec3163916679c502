/*
 * Shows a rating dialog whose buttons change with the star value and records the outcome in
 * analytics. Ratings below 4 offer a feedback button that passes the app's external files
 * directory to the review presenter, and onUriSelected then e-mails the given file with device
 * information and the rating. Ratings of 4 or more offer a button that opens the app's Play Store
 * listing when that activity was found, or a submit button and thank-you text otherwise. The
 * rating and answerSent fields are shared by these paths: sendAnswerEvent picks the event from
 * them, and onDismiss sends a close event only when none was sent, then resets the rating.
 */
package com.pelvaro.client.Receiver.ui.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import display.DeviceUtils;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.contracts.PreferencesContract;
import com.pelvaro.client.Receiver.contracts.TextListener;
import com.pelvaro.client.Receiver.contracts.UriListener;
import com.pelvaro.client.Receiver.injection.ReceiverModule;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.repository.android.webview.DeviceInfoProvider;
import com.pelvaro.client.Receiver.ui.activities.FeedbackActivity;
import com.pelvaro.client.Receiver.util.AppLog;

import java.io.File;
import java.util.List;

import analytics.AnalyticsTracker;

/**
 * This class allow the user to rate the Application
 */
public class RatingDialogFragment extends DialogFragment implements UriListener {

    /**
     * Last value reported by the rating bar; 0 means no rating, which sendAnswerEvent reports as
     * closed without rating, and onDismiss resets it to 0.
     */
    private float rating = 0;
    /**
     * Set once an analytics event is recorded, so onDismiss and onUriSelected send no other; it
     * stays false while usage statistics are off.
     */
    private boolean answerSent = false;
    /**
     * Presenter created in onCreateView with this fragment as its UriListener; downloadLog hands
     * it the log directory.
     */
    private TextListener logDownloader;

    /**
     * Fails fast with the resource id when the inflated layout lacks a view, instead of returning
     * null.
     */
    private View findView(View rateAppView, int resId) {
        View view = rateAppView.findViewById(resId);
        if (view == null) {
            throw new RuntimeException("Failed to findViewById for resource id " + resId);
        }
        return view;
    }

    private ActivityInfo findPlayStoreActivity() {
        // look for the Play Store among the activities that can open the market link
        Intent goToPlayStore = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        // Returns null when nothing handles the market link or no handler belongs to the
        // com.android.vending package.
        List<ResolveInfo> availableActivities = getActivity().getPackageManager().queryIntentActivities(goToPlayStore, 0);
        if (availableActivities.size() == 0) return null;
        for (ResolveInfo resolveInfo : availableActivities) {
            if (resolveInfo.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                return resolveInfo.activityInfo;
            }
        }
        return null;
    }

    private void sendFeedback(View v) {
        Toast.makeText(getActivity(), getString(R.string.npsToastSendFeedback), Toast.LENGTH_SHORT).show();
        downloadLog();
    }

    private void rateInPlayStore(ActivityInfo playStoreActivity, View v) {
        Toast.makeText(getActivity(), getString(R.string.npsToastRateInPlayStore), Toast.LENGTH_SHORT).show();
        openPlayStore(playStoreActivity);
    }

    private void dismissIfShowing(View v) {
        if (getDialog().isShowing()) {
            dismiss();
        }
    }

    private void updateButtons(Button btnFeedback,
                               Button goToPlayStore,
                               Button submit,
                               TextView thanks,
                               ActivityInfo playStoreActivity,
                               RatingBar ratingBar,
                               float rating,
                               boolean fromUser) {
        // Stored for analytics and the feedback e-mail. Below 4 only the feedback button shows; at
        // 4 or more the Play Store button shows when its activity was found, else submit and the
        // thanks text. For example 3.5 shows feedback, and 4.0 without the Play Store shows submit
        // and thanks.
        this.rating = rating;
        if (rating < 4) {
            btnFeedback.setVisibility(View.VISIBLE);
            goToPlayStore.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
            thanks.setVisibility(View.GONE);
        } else {
            if (playStoreActivity != null) {
                goToPlayStore.setVisibility(View.VISIBLE);
                btnFeedback.setVisibility(View.GONE);
                submit.setVisibility(View.GONE);
                thanks.setVisibility(View.GONE);
            } else {
                submit.setVisibility(View.VISIBLE);
                thanks.setVisibility(View.VISIBLE);
                goToPlayStore.setVisibility(View.GONE);
                btnFeedback.setVisibility(View.GONE);
            }
        }
    }

    public static RatingDialogFragment newInstance() {
        return new RatingDialogFragment();
    }

    private void openPlayStore(ActivityInfo playStoreActivity) {
        Intent goToPlayStore = new Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + getActivity().getPackageName()));
        // The explicit component makes the Play Store activity found earlier open the link rather
        // than another market handler.
        goToPlayStore.setComponent(new ComponentName(playStoreActivity.applicationInfo.packageName, playStoreActivity.name));
        getActivity().startActivity(goToPlayStore);
        // Passes true when usage statistics are on, and with them off sendAnswerEvent returns
        // early anyway; the event sets answerSent before dismiss, so onDismiss adds no close
        // event.
        sendAnswerEvent(ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.UsageStats) != 0);
        dismiss();
    }

    private void sendAnswerEvent(boolean bSendEvent) {
        // With the UsageStats setting at 0 nothing is tracked and answerSent stays false.
        int nUsageSettings = ReceiverModule.createPreferencesPresenter().getIntSetting(PreferencesContract.SettingType.UsageStats);
        if (nUsageSettings == 0) {
            return;
        }
        answerSent = true;
        AppLog.info("RatingDialogFragment", "sendAnswerReviewCloseEvent");

        /*
         * record the review outcome in analytics.
         */
        if (rating == 0) {
            AnalyticsTracker.getInstance().trackEvent("Receiver_Review", "Customer_Action", "Closed_with_no_rating");
            return;
        }
        // True means the user acted, by sending feedback or going to the Play Store, and false
        // means the dialog closed without that; within each case a rating below 4 or of 4 and more
        // picks the event.
        if (bSendEvent) {
            if (rating < 4) {
                AnalyticsTracker.getInstance().trackEvent("Receiver_Review", "Customer_Action", "Sending_Feedback");
            } else {
                AnalyticsTracker.getInstance().trackEvent("Receiver_Review", "Customer_Action", "Going_to_PlayStore_Review");
            }
        } else {
            if (rating < 4) {
                AnalyticsTracker.getInstance().trackEvent("Receiver_Review", "Customer_Action", "Closed_with_low_rating_and_no_feedback");
            } else {
                AnalyticsTracker.getInstance().trackEvent("Receiver_Review", "Customer_Action", "Closed_with_high_rating_and_no_PlayStore_review");
            }
        }

    }

    private void downloadLog() {
        Activity activity = getActivity();
        // getExternalFilesDir returns null when external storage is unavailable; the user is told
        // and the dialog closes.
        File dir = activity.getExternalFilesDir(null);
        if (dir == null) {
            Toast.makeText(activity, activity.getString(R.string.ERROR_LOG_DOWNLOAD_FAILED), Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }
        logDownloader.onTextEntered(dir.getAbsolutePath());
    }

    @Override
    public void onUriSelected(Uri address) {
        // The activity is used only while the fragment is added; otherwise only the analytics step
        // below runs.
        if (isAdded()) {
            Activity activity = getActivity();
            Uri file = DeviceUtils.getFileUri(getActivity(), address.getPath());
            if (file == null) {
                Toast.makeText(activity, activity.getString(R.string.ERROR_LOG_DOWNLOAD_FAILED), Toast.LENGTH_SHORT).show();
                dismiss();
                return;
            }
            // The rating is cast to int, so 4.5 appears as 4 in the body and the subject.
            String deviceInfo = activity.getString(R.string.npsFeedBackPrefix) +
                    DeviceInfoProvider.getInstance(activity).buildDeviceInfo(true) + "\n\n" +
                    String.format(activity.getString(R.string.npsFeedBackPostfix), (int) rating);
            PackageManager packageManager = activity.getPackageManager();
            boolean sent = FeedbackActivity.sendEmail(
                    activity,
                    packageManager,
                    activity.getString(R.string.sendFeedback),
                    new String[]{"feedback@mail.example"},
                    String.format(activity.getString(R.string.npsFeedbackEmailSubject_en), (int) rating),
                    deviceInfo, file);
            if (!sent) {
                //An app to handle e-mail not found.
                Toast.makeText(activity, getString(R.string.EMAIL_CLIENT_NOT_INSTALLED), Toast.LENGTH_LONG).show();
            }
            dismiss();
        }
        // The answer event is sent even when the fragment is no longer added, unless one was already sent.
        Context appContext = CitrixApplication.getApplication().getApplicationContext();
        if (appContext != null && !answerSent) {
            sendAnswerEvent(true);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps rating and answerSent across configuration changes.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rateAppView;
        rateAppView = inflater.inflate(R.layout.ratingpopup, container, false);
        // A window feature must be requested before the dialog's content is set, so the title is
        // removed here while the view is created.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not close it.
        getDialog().setCanceledOnTouchOutside(false);

        /*
         * Find the android play store activity info.
         */
        final ActivityInfo playStoreActivity = findPlayStoreActivity();

        RatingBar ratingBar = (RatingBar) findView(rateAppView, R.id.ratingBar);
        Button btnFeedback = (Button) findView(rateAppView, R.id.ratingFeedBackBtn);
        Button goToPlayStore = (Button) findView(rateAppView, R.id.ratingGoToAppStoreBtn);
        Button submit = (Button) findView(rateAppView, R.id.ratingSubmitBtn);
        TextView thanks = (TextView) findView(rateAppView, R.id.thanksForRating);
        logDownloader = ReceiverModule.createReviewPresenter(this);

        /*
         * add the button listeners.
         */
        btnFeedback.setOnClickListener(v -> sendFeedback(v));

        goToPlayStore.setOnClickListener(v -> rateInPlayStore(playStoreActivity, v));

        submit.setOnClickListener(v -> dismissIfShowing(v));

        ratingBar.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Each rating change updates the stored rating and which buttons are shown.
        ratingBar.setOnRatingBarChangeListener((ratingBar1, rating1, fromUser) ->
                updateButtons(btnFeedback, goToPlayStore, submit, thanks, playStoreActivity, ratingBar1, rating1, fromUser));
        return rateAppView;
    }

    @Override
    public void onDestroy() {
        AppLog.info("RatingDialogFragment", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        AppLog.info("RatingDialogFragment", "onDestroyView.");
        // For a retained instance, clearing the dismiss message keeps view teardown on a
        // configuration change from reaching onDismiss, which would record a close event and reset
        // the rating.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        AppLog.info("RatingDialogFragment", "onDetach");
        super.onDetach();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        AppLog.info("RatingDialogFragment", "onDismiss");
        // Covers a close with no button action that recorded an event.
        if (!answerSent) {
            AppLog.info("RatingDialogFragment", "onDismiss.send answer event here.");
            sendAnswerEvent(false);
        }
        // Reset so a later showing of the retained instance starts with no rating.
        rating = 0;
        super.onDismiss(dialog);
    }

    @Override
    public void onStop() {
        AppLog.info("RatingDialogFragment", "onStop");
        super.onStop();

    }
}
