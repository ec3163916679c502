/*
 * Pairs an emitter-backed async request with the IPolicy handle that PolicyClient reads the policy
 * bundle through.
 */
package app.policy;

import android.content.Context;

import logging.AsyncRequest;

import io.reactivex.ObservableEmitter;

public class PolicyRequest extends AsyncRequest {
    public IPolicy policy;

   public PolicyRequest(ObservableEmitter<PolicyRequest> emitter, Context context) {
        super(emitter, context);
    }
}
