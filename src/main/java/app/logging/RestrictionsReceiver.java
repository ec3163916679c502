package app.logging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.policy.PolicyCallbackImpl;
import app.policy.PolicyImpl;

/**
 * On a change of the managed app restrictions, reloads them into the policy binder and tells its
 * registered callbacks.
 */
public class RestrictionsReceiver extends BroadcastReceiver
{
    private final PolicyImpl policy;
    private final PolicyCallbackImpl callbacks;

    public RestrictionsReceiver(PolicyImpl policy, PolicyCallbackImpl callbacks)
    {
        this.policy = policy;
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log2.log("RestrictionsReceiver", "restrictions changed");
        policy.loadRestrictions();
        callbacks.onChanged();
    }
}
