package com.pelvaro.client.Receiver.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelvaro.client.Receiver.contracts.ModelContract;
import com.pelvaro.client.Receiver.contracts.PromptContract;
import com.pelvaro.client.Receiver.contracts.ViewContract;
import com.pelvaro.client.Receiver.repository.android.CitrixApplication;
import com.pelvaro.client.Receiver.ui.dialogs.PromptFactory;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A bare host for the prompts that background work needs answered (logins, certificates,
 * selectors). awaitDialogResult starts it, shows the prompt on it through PromptFactory, blocks
 * the calling background thread until the user answers, and closes it.
 */
public class DialogActivity extends BaseActivity {
    private static final long START_TIMEOUT_SECONDS = 30;
    private static volatile CountDownLatch started;
    private static volatile DialogActivity current;

    public static ModelContract awaitDialogResult(PromptContract.RequestType type, ViewContract request) {
        return awaitDialogResult(DialogActivity.class, type, request);
    }

    /**
     * Returns null when the screen did not come up in time or the wait was interrupted. One prompt
     * at a time: concurrent callers queue here.
     */
    static synchronized ModelContract awaitDialogResult(Class<? extends DialogActivity> screen, PromptContract.RequestType type, ViewContract request) {
        Context context = CitrixApplication.getApplication().getContext();
        started = new CountDownLatch(1);
        context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        try {
            if (!started.await(START_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                return null;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
        DialogActivity activity = current;
        try {
            return new PromptFactory<ViewContract, ModelContract>(activity, activity.getLayoutInflater()).dispatch(type, request);
        } finally {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = this;
        if (started != null) {
            started.countDown();
        }
    }
}
