/*
 * Gives app code reactive access to the policy service. A connection from PolicyConnector yields
 * an Observable of PolicyRequest objects, and each public query maps every emitted request to a
 * result read from the remote policy bundle. checkStores tells whether any given store URL appears
 * in the policy's store list, treating a missing list as a match, and fetchPolicyArray returns the
 * parcelable array under a key. Each mapping fetches the bundle over binder and completes the
 * request before examining it.
 */
package app.policy;

import app.logging.Log2;
import logging.PolicyConnector;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import io.reactivex.Observable;

import io.reactivex.exceptions.Exceptions;
import io.reactivex.subjects.PublishSubject;

import java.util.HashMap;
import java.util.List;

public class PolicyClient {

    private PolicyConnector client;
    private Observable<PolicyRequest> responses;
    private static PolicyClient instance;



    /**
     * Runs once, when the singleton is built, so every query maps over the same responses
     * observable.
     */
    private void init(Context context, PolicyConnector client) {
        this.client = client;
        responses = client.connect(context);
        PublishSubject.create();
        PublishSubject.create();
        PublishSubject.create();
        PublishSubject.create();
        new HashMap<>(7);
    }

    private PolicyClient(Context context) {
        client = new PolicyConnector();
        init(context, client);
    }

    /**
     * Synchronized so that concurrent first calls build one instance; the context passed on later
     * calls is ignored.
     */
    public synchronized static PolicyClient getInstance(Context context) {
        if (instance == null) {

            instance = new PolicyClient(context);
        }
        return instance;
    }

    /**
     * Each element must be a Bundle or the cast throws, and entries with a missing or empty url
     * are skipped. For stores with urls a and b, the list [b] gives true and [c] gives false.
     */
    private Boolean containsStoreUrl(Parcelable[] array, List<String> urls) {
        String url;
        for (int index = 0; index < array.length; index++) {
            Bundle parcelable = (Bundle) array[index];
            if (parcelable.containsKey("url")) {
                url = parcelable.getString("url");
                if (!TextUtils.isEmpty(url)) {
                    if (urls.contains(url))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns false only when a non-empty stores array exists and none of its urls is in the list;
     * no policy, no stores key, an empty array or any exception, including a failed remote call or
     * a bad cast, yields true.
     */
    private Boolean checkPolicyStores(List urls, PolicyRequest response) {
        Bundle policyBundle;
        Parcelable[] stores;
        try {
            policyBundle = response.policy.getPolicyBundle();
            response.complete();
            if (policyBundle != null) {
                if (policyBundle.containsKey("stores")) {
                    stores = policyBundle.getParcelableArray("stores");
                    if (stores != null && stores.length > 0) {
                        return containsStoreUrl(stores, urls);
                    } else return true;
                } else return true;
            } else {
                return true;
            }
        } catch (Exception e) {
            return true;
        }

    }


    /**
     * A missing policy or key yields an empty array rather than null. Exceptions are rethrown
     * unchecked, so the mapped observable ends with onError instead of a default.
     */
    private Parcelable[] readStoresArray(String key, PolicyRequest response) {
        try {
            Bundle policy = response.policy.getPolicyBundle();
            response.complete();
            Log2.log("PolicyClient", "client recived Array policy");
            if (policy != null) {
                if (policy.containsKey(key))
                    return policy.getParcelableArray(key);
                else return new Parcelable[0];
            } else {
                return new Parcelable[0];
            }
        } catch (Exception e) {
            throw Exceptions.propagate(e);
        }
    }

    public Observable<Boolean> checkStores(List<String> urls) {
        return responses.map(request -> PolicyClient.this.checkPolicyStores(urls, request));
    }

    public Observable<Parcelable[]> fetchPolicyArray(String key) {

        return responses.map(policyRequest -> PolicyClient.this.readStoresArray(key, policyRequest));
    }


}
