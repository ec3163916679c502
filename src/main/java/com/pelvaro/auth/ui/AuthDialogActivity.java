/*
 * Starts this activity from any context and blocks the caller until the activity is resumed, so
 * that code can then show or dismiss a non-cancelable spinner progress dialog on it. getInstance
 * clears the shared static reference, resets the latch and sends a new-task intent. onPostResume
 * publishes the instance and counts the latch down, which wakes the waiting caller. The wait
 * depends on onPostResume, which Android runs on the main thread, so getInstance must be called
 * from another thread.
 */
package com.pelvaro.auth.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.auth2.StringIdsSetB;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AuthDialogActivity extends AppCompatActivity {
    private final static String TAG = "AuthDialogActivity";

    public interface CompletionListener {
        void onComplete();
    }


    /**
     * Holds the currently resumed instance; set in onPostResume and cleared in getInstance and
     * onDestroy.
     */
    private final static AtomicReference<Context> activityRef = new AtomicReference<>();

    private static volatile CountDownLatch startedLatch = new CountDownLatch(1);

    public static synchronized AuthDialogActivity getInstance(Context applicationCtx) {
        AuthDialogActivity instance = (AuthDialogActivity) activityRef.get();
        // A stored instance is reused only while it is resumed; otherwise a fresh launch is
        // started and awaited.
        if (instance == null || !instance.isResumed) {
            activityRef.set(null);
            startedLatch = new CountDownLatch(1);
            launchActivity(applicationCtx, AuthDialogActivity.class);
            // The caller gets null if no instance resumes within 10 seconds or if the wait is
            // interrupted.
            while (activityRef.get() == null) {
                try {
                    final boolean success = startedLatch.await(10, TimeUnit.SECONDS);
                    if (!success) {
                        Log.i(TAG, "Timeout Occurred for Activity to start");
                        return null;
                    }
                } catch (final InterruptedException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            instance = (AuthDialogActivity) activityRef.get();
            if (instance == null) {
                Log.w(TAG, "Activity is null");
                return null;
            }

        }

        return instance;
    }

    public static void launchActivity(Context ctx, Class<?> newActivityClass) {

        try {
            Intent newActivityIntent = new Intent(ctx, newActivityClass);
            // The passed context may be an application context, which Android only lets start an
            // activity as a new task.
            newActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(newActivityIntent);
        } catch (Exception e) {
            Log.e("AuthMan", "Failed to start activity! Is it in the application manifest? " + e);
        }


    }

    /**
     * getInstance reads this flag to decide whether the stored instance can be reused.
     */
    private volatile boolean isResumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private ProgressDialog progressDialog;

    protected void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected void dismissProgressDialogIfActive() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // Dismisses only while the published activity is not finishing.
            if (activityRef.get() != null && !((Activity) activityRef.get()).isFinishing()) {
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clears the reference only if it still points to this instance, so a newer published
        // instance is kept.
        AuthDialogActivity.activityRef.compareAndSet(this, null);
        dismissProgressDialog();
        // The listener is told once the activity is being destroyed and its dialog is gone.
        if (completionListener != null)
            completionListener.onComplete();
        this.finish();
        Log.i(TAG, "onStop");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    public void setCompletionListener(CompletionListener completionListener) {
        this.completionListener = completionListener;
    }


    private volatile CompletionListener completionListener;


    protected void showProgressDialog() {
        // Any dialog still showing is dismissed before a new one replaces the field.
        dismissProgressDialogIfActive();
        // The int argument is the dialog theme resource.
        ProgressDialog dialog = new ProgressDialog(this, StringIdsSetB.firstId);
        progressDialog = dialog;
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        try {
            // Window token errors are swallowed; the second show below is guarded the same way.
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }

        try {
            progressDialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }


    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Publishing before the countdown makes the reference visible to getInstance's wait loop
        // when it wakes.
        AuthDialogActivity.activityRef.set(this);
        this.startedLatch.countDown();

        Log.i(TAG, "onPostResume");
        isResumed = true;
    }

    @Override
    protected void onPause() {
        // The flag is cleared before super.onPause so that getInstance stops reusing this instance
        // as early as possible.
        isResumed = false;
        super.onPause();
        Log.i(TAG, "onPause");
    }


}
