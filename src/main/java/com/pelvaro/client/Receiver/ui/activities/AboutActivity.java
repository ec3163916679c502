package com.pelvaro.client.Receiver.ui.activities;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.repository.storage.StoreRepositoryImpl;
import com.pelvaro.client.Receiver.usecases.UseCaseHandler;
import com.pelvaro.client.Receiver.usecases.ThreadExecutor;
import com.pelvaro.client.Receiver.util.ReceiverHelper;
import com.pelvaro.client.Receiver.util.PackageListUtils;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.autoconfig.ConfigurationUpdateResult;
import com.pelvaro.client.Receiver.util.autoconfig.WorkspaceNonUISettingsKt;
import com.pelvaro.client.Receiver.util.autoconfig.external.PlatformServicesProviderImpl;
import com.pelvaro.client.Receiver.util.autoconfig.utils.ServiceFactory;
import com.pelvaro.hdx.client.gui.ReceiverConfigManager;

import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Used to Render the UI for the About Screen
 */
public class AboutActivity extends BaseActivity
{

    public AboutActivity()
    {
    }

    /**
     * Function for getting version text
     * @param context current context
     * @return string containing version number
     */
    public static String getVersionText(Context context)
    {
        String text = context.getResources().getString(R.string.receivernamewithtrademark);

        String version = "23.3.7";
        String code = "23.3.7.3";
        List<String> v = Stream.of(version.split("\\.")).collect(Collectors.toList());// splitting version string into its parts

        int v1 = Integer.parseInt(v.get(0));
        int v2 = Integer.parseInt(v.get(1));
        // %02d pads each part to two digits, so a minor part of 3 becomes "03"; the default locale
        // decides the digits used.
        code = code + String.format(Locale.getDefault(), " (%02d%02d)", v1, v2);
        text = String.format(text, code);
        return text;
    }

    private static void setConfigUpdatedText(TextView cr)
    {
        cr.setText("Config Settings Updated");
    }

    private void showConfigResult(TextView cr, ConfigurationUpdateResult updateResult)
    {
        // The update callback can run on the worker thread, so the text change is moved onto the
        // UI thread; only a fixed message is shown.
        runOnUiThread(() -> {
            setConfigUpdatedText(cr);
        });
    }

    private void fetchConfiguration(TextView cr)
    {
        // Nothing is fetched unless the config-store policy setting allows it, or when no store is
        // saved; only the first stored store URL is used.
        if (!WorkspaceNonUISettingsKt.shdApplyConfigStorePolicies())
        {
            return;
        }

        List<URI> storeUriList = StoreRepositoryImpl.getInstance().getStoreUris();
        if (storeUriList.size() <= 0)
        {
            return;
        }

        String storeUrl = storeUriList.get(0).toString();

        // Runs both the work and its response directly on the calling thread, which here is the
        // worker started by startConfigUpdate, so the fetch stays off the UI thread.
        ThreadExecutor executor = new ThreadExecutor()
        {
            @Override
            public void execute(Runnable runnable) {
                runnable.run();
            }

            @Override
            public void onResponse(final Runnable runnable) {
                runnable.run();
            }
        };
        UseCaseHandler useCaseHandler = ServiceLocator.createWorkflow(executor);
        Boolean forceFetch = true;

        // The callback receives the update result and hands it to showConfigResult together with
        // the label to change.
        ServiceFactory.getService(PlatformServicesProviderImpl.newInstance(getApplicationContext()), useCaseHandler).updateConfiguration(
                getApplicationContext(),
                storeUrl,
                (updateResult) -> {
                    showConfigResult(cr, updateResult);
                },
                forceFetch);
    }

    private static void logUncaughtException(Thread t, Throwable e)
    {
        AppLog.error("AboutActivity", e.toString());
    }

    private void startConfigUpdate(TextView cr, View view)
    {
        Thread aboutThread = new Thread(
                () ->
                {
                    fetchConfiguration(cr);
                }
        );
        // Any exception from the fetch is logged rather than being left to the thread's default
        // handler.
        aboutThread.setUncaughtExceptionHandler(AboutActivity::logUncaughtException);
        aboutThread.start();
    }

    private void setupCrashTestTrigger(TextView aboutCrText)
    {
        // A count of zero or less leaves the text without a click handler, which turns the gesture
        // off.
        int crashClickNum = ReceiverConfigManager.getSettings().getCrashTestClickCount();
        if (crashClickNum <= 0)
        {
            return;
        }

        aboutCrText.setOnClickListener(new View.OnClickListener() {
            private final long crashTapMillis = ReceiverConfigManager.getSettings().getCrashTestClickPeriodMilliseconds();
            private int tapCounter = 1;
            private long previousTapMillis = 0;

            @Override
            public void onClick(View view) {
                long currentTapMillis = System.currentTimeMillis();
                // The window is measured from the first tap of a burst, not from the previous tap.
                // With a count of 3 and a 1000 ms period, taps at 0, 400 and 800 ms throw on the
                // third, because the counter starts at 1 and is compared before it is incremented.
                // A tap more than the period after the burst's first tap restarts the count at 1.
                if ((currentTapMillis - previousTapMillis) > crashTapMillis) {
                    previousTapMillis = currentTapMillis;
                    tapCounter = 1;
                }
                if (tapCounter++ >= crashClickNum) {
                    throw new RuntimeException("Crashlytics Test Crash");
                }
            }
        });
    }

    /**
     * Overrides the on Create Method to Render the UI for the About Screen
     *
     * @param savedInstanceState Used to store the previous state of about Activity
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The about layout is inflated into the base activity's content frame, so super.onCreate
        // must have set up that frame first.
        this.getLayoutInflater().inflate(R.layout.activity_about, frameLayout);
        ImageView citrixDisplayLogo = (ImageView) findViewById(R.id.citrix_brand_logo);
        citrixDisplayLogo.setVisibility(PackageListUtils.PackageListCompanion.shouldShowBrandLogo(this) ? View.VISIBLE : View.GONE);

        //setup toolbar
        setupToolbarWithBackIcon("white");
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.workspace_blue_ui)));
            actionBar.setTitle(R.string.About);
        }

        TextView aboutCrText = (TextView) findViewById(R.id.aboutCrText);
        String version = getVersionText(this);
        if (version != null)
            aboutCrText.setText(version);


        setupCrashTestTrigger(aboutCrText);


        final TextView copyRightLabel = findViewById(R.id.copyRightLink);
        copyRightLabel.setMovementMethod(LinkMovementMethod.getInstance());
        final TextView userAgreementLabel = findViewById(R.id.userAgreementLink);
        userAgreementLabel.setMovementMethod(LinkMovementMethod.getInstance());

        if (ReceiverHelper.isUsbRedirectionDisabled())
        {
            TextView cr = findViewById(R.id.copyRight);
            cr.setOnClickListener((view) -> {
                startConfigUpdate(cr, view);
            });
        }

    }
}
