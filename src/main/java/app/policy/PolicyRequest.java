package app.policy;

import android.content.Context;

import logging.AsyncRequest;

import async.AsyncEmitter;

/**
 * Carries the bound IPolicy; readers expect policy to be set before use.
 */
public class PolicyRequest extends AsyncRequest {
    public IPolicy policy;

   public PolicyRequest(AsyncEmitter<PolicyRequest> emitter, Context context) {
        super(emitter, context);
    }
}
