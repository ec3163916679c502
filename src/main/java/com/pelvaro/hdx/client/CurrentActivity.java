/*
 * Keeps one process-wide Activity reference in a lazily created singleton; synchronized get and
 * set let any thread read the last value stored, which starts as null.
 */
package com.pelvaro.hdx.client;

import android.app.Activity;

public class CurrentActivity
{
    public static CurrentActivity getInstance() {
        return SingletonHolder.instance;
    }

    private static class SingletonHolder {
        private static final CurrentActivity instance = new CurrentActivity();
    }
    
    private Activity activity = null;

    public synchronized Activity getActivity()
    {
        return activity;
    }

    public synchronized void setActivity(Activity activity)
    {
        this.activity = activity;
    }

    private CurrentActivity()
    {
    }
}
