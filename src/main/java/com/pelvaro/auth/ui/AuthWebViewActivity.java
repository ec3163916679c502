/*
 * Hosts a web view login in its own activity. getInstance always launches a fresh instance and
 * blocks until the first onPostResume builds a layout, hands it and a main-looper Handler to the
 * WebViewRequirementFulfiller, stores the instance and releases the latch. authenticate then
 * delegates to that presenter and finishes the activity whatever the outcome. onDestroy calls
 * cancel on the presenter.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.pelvaro.auth.AMUrl;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthWebViewActivity extends AppCompatActivity {
    private static final AtomicReference<Context> activityRef = new AtomicReference<>();
    private static volatile CountDownLatch startedLatch = new CountDownLatch(1);

    private LinearLayout contentLayout;
    /**
     * Volatile because the presenter is used from the waiting thread; setParent must run before
     * authenticate, and waiting for the latch in getInstance ensures that it does.
     */
    private volatile WebViewRequirementFulfiller presenter = new WebViewRequirementFulfiller(this);

    /**
     * Unlike AuthDialogActivity, this never reuses an earlier instance; each call starts a new
     * one. It blocks the caller, so it must run off the main thread, and it returns null after a
     * 10-second timeout or an interrupt.
     */
    public static synchronized AuthWebViewActivity getInstance(Context applicationCtx) {
        AuthWebViewActivity instance = null;

        activityRef.set(null);
        startedLatch = new CountDownLatch(1);
        launchActivity(applicationCtx, AuthWebViewActivity.class);
        while (activityRef.get() == null) {
            try {
                boolean success = startedLatch.await(10, TimeUnit.SECONDS);
                if (!success) {
                    Log.i("AuthWebViewActivity", "Timeout Occurred for Activity to start");
                    return null;
                }
            } catch (InterruptedException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        instance = (AuthWebViewActivity) activityRef.get();
        if (instance == null) {
            Log.w("AuthWebViewActivity", "Activity is null");
            return null;
        } else {
            return instance;
        }
    }

    private static void launchActivity(Context ctx, Class<?> newActivityClass) {
        try {
            Intent intent = new Intent(ctx, newActivityClass);
            intent.addFlags(268435456);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.e("AuthWebViewActivity", "Failed to start activity! Is it in the application manifest? " + e);
        }

    }

    /**
     * Blocks on the presenter; the finally block finishes the activity even when authenticate
     * throws.
     */
    public AuthWebViewManager.WebViewResult authenticate(AuthWebViewManager.SslTrustCallback trustCallback, AMUrl amUrl, String username, String password) {
        try {
            return this.presenter.authenticate(trustCallback, amUrl, username, password);
        } finally {
            this.finish();
        }

    }

    protected void onDestroy() {
        super.onDestroy();
        this.presenter.cancel();
    }

    protected void onStart() {
        super.onStart();
    }

    protected void onPostResume() {
        super.onPostResume();
        // The layout is built once; later resumes only reattach it, so the presenter keeps its
        // parent and the latch is counted down on the first resume only.
        if (this.contentLayout == null) {
            this.contentLayout = new LinearLayout(this);
            this.contentLayout.setBackgroundColor(-1);
            this.contentLayout.setLayoutParams(new LinearLayout.LayoutParams(-1, -1));
            this.setContentView(this.contentLayout);
            this.presenter.setParent(this.contentLayout, new Handler(this.getMainLooper()));
            // Stored only after setParent, so getInstance never returns an instance whose
            // presenter lacks a parent.
            activityRef.set(this);
            startedLatch.countDown();
        } else {
            this.setContentView(this.contentLayout);
        }

    }

}
