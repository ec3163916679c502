/*
 * Asks the user whether to trust the current hub and blocks the calling thread until they answer
 * or 300 seconds pass. An answer of trust marks the session's server info as ready, and the trust
 * button also records the session id in a capped set kept in shared preferences. Any other outcome
 * throws UntrustedHubException. The caller must not be on the main thread: the prompt is shown by
 * work posted to the main looper, which a blocked main thread never runs, so the call would only
 * time out.
 */
package com.pelvaro.client.pasdk.beacon.ssl.certPrompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;

import com.pelvaro.client.pasdk.beacon.BeaconHubSession;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class HubTrustChecker {

    private static final String LOG_TAG = "BeaconRanger";

    /**
     * Written by the listener on the main thread and read by the waiting thread; reset to null on
     * each call so an earlier answer cannot count.
     */
    private volatile PromptResponseType response;
    private final Context context;
    private final LayoutInflater inflater;

    public HubTrustChecker(Context context, LayoutInflater inflater) {
        this.context = context;
        this.inflater = inflater;
    }

    public void checkTrust() throws UntrustedHubException{
        response = null;
        final CountDownLatch latch = new CountDownLatch(1);
        // Constructing the handle shows the prompt; its listener stores the answer and releases
        // the wait.
        final CertHandle handle = new CertHandle(context, inflater, new ResponseListener() {
            @Override
            public void onResponse(PromptResponseType result) {
                response = result;
                latch.countDown();
            }
        });
        try {
            // Waits up to 300 seconds; on timeout response stays unset, which counts as
            // untrusted.
            boolean isSucceed = latch.await(300, TimeUnit.SECONDS);
            if (!isSucceed) {
                Log.w(LOG_TAG, "Timeout Occurred while getting user response");
            }

            SharedPreferences sahredPreferences = BeaconHubSession.getActivity().getSharedPreferences("workspaceHubPreference", Context.MODE_MULTI_PROCESS);
            @SuppressWarnings("unchecked")
            Set<String> trustedHubs = sahredPreferences.getStringSet("trusted_hub", new HashSet<String>());
            // Copied because the set returned by getStringSet must not be modified; the copy is
            // what gets written back.
            Set<String> trustedHubCopy = new HashSet<>(trustedHubs);

            // null (a timeout), USER_CANCEL and APPLICATION_ERROR_OCCURRED all end here.
            if (response != PromptResponseType.USER_OK && response != PromptResponseType.USER_NETUAL) {
                Log.i(LOG_TAG, "user doesn't trust the cert");
                throw new UntrustedHubException("untrusted hub");
            } else {
                Log.i(LOG_TAG, "user trusts the cert");
                BeaconHubSession.getServerInfo().ready = true;

                if (response == PromptResponseType.USER_OK) {
                    // HashSet order is arbitrary, so the entries removed are not the oldest. For
                    // example, 1024 stored ids are cut to 512, and the new id makes 513.
                    if (trustedHubCopy.size() >= 1024) {
                        // Trim the stored set down to 512 entries.
                        for (Iterator<String> iterator = trustedHubCopy.iterator(); iterator.hasNext() && trustedHubCopy.size() > 512; ) {
                            iterator.next();
                            iterator.remove();
                        }
                    }
                    trustedHubCopy.add(BeaconHubSession.getServerInfo().sessionId);
                    // apply() writes asynchronously, and an id that is already present leaves the
                    // set unchanged.
                    sahredPreferences.edit().putStringSet("trusted_hub", trustedHubCopy).apply();
                } else if (response == PromptResponseType.USER_NETUAL) {
                    // Trusted without storing the hub
                    BeaconHubSession.getServerInfo().ready = true;
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Restores the interrupt flag so callers can still see it, then treats the
            // interruption as untrusted.
            Thread.currentThread().interrupt();
            throw new UntrustedHubException("untrusted hub");
        } finally {
            // Runs on every outcome, dropping queued prompt work and closing the dialog even after
            // a timeout or an exception.
            handle.cancel();
        }
    }

}
