/*
 * Blocks the calling thread until the user answers the untrusted hub prompt, then turns the answer
 * into either an exception or a trusted session. Trust and the neutral choice both mark the
 * session ready; only trust also stores the session token in a shared preference set of trusted
 * hubs.
 */
package com.pelvaro.client.hdxcast.ssl.certPrompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.hdxcast.HubScreen;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CertTrustChecker {

    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Written by the callback on the main thread and read by the waiting thread; it is cleared at
     * the start of each call so an earlier answer is not reused.
     */
    private volatile PromptResponseType result;

    public CertTrustChecker(Context context, LayoutInflater inflater) {

        this.context = context;
        this.inflater = inflater;
    }

    public void awaitTrustDecision() throws UntrustedHubException {

        result = null;
        final CountDownLatch promptWaitLatch = new CountDownLatch(1);
        final CertHandle handle = new CertHandle(context, inflater, new ResponseCallback() {
            @Override
            public void onResult(PromptResponseType response) {
                result = response;
                promptWaitLatch.countDown();
            }
        });
        try {
            // After 300 seconds the wait returns false and result stays null, which the check
            // below treats as untrusted. Clicks arrive on the main looper, so waiting on that
            // thread would hold them off until this timeout.
            if (!promptWaitLatch.await(300, TimeUnit.SECONDS)) {
                Log.w("HubScreen","Timeout Occurred while getting user response");
            }

            SharedPreferences prefs = context.getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
            Set<String> trustedHubs = prefs.getStringSet("trusted_hub", new HashSet<String>());
            // The set returned by getStringSet is copied before being changed, since the
            // preferences API forbids modifying it.
            Set<String> newTrustedHubs = new HashSet<String>(trustedHubs);
            // A null result from a timeout, USER_CANCEL and APPLICATION_ERROR_OCCURRED all end
            // here.
            if (result != PromptResponseType.USER_OK
                    && result != PromptResponseType.USER_NETUAL) {
                throw new UntrustedHubException("untrusted hub");
            }
            Log.i("HubScreen","user trusts the cert");

            HubScreen.getInstance().markSessionReady();

            if (result == PromptResponseType.USER_OK) {

                // With 1030 stored tokens, 518 are removed to reach 512 and the new token makes
                // 513; HashSet order, not age, decides which go.
                if (newTrustedHubs.size() >= 1024) {
                    // remove hubs in iteration order till size reaches 1/2 capacity
                    for(Iterator<String> itr = newTrustedHubs.iterator(); itr.hasNext() && newTrustedHubs.size() > (1024/2);) {
                        itr.next();
                        itr.remove();
                    }
                }
                Log.i("HubScreen","user click always");
                newTrustedHubs.add(HubScreen.getInstance().getSessionToken());
                prefs.edit().putStringSet("trusted_hub",newTrustedHubs).apply();
            } else if (result == PromptResponseType.USER_NETUAL) {
                Log.i("HubScreen","user click netural");
            }

        } catch (InterruptedException ie) {
           ie.printStackTrace();
           Thread.currentThread().interrupt();
           throw new UntrustedHubException("untrusted hub");
        } finally {
            // Runs on every exit, including the thrown exceptions, so pending posts are dropped
            // and the dialog closed however the wait ends.
            handle.dispose();
        }

    }
}
