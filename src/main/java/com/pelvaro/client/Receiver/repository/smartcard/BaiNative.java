/*
 * Loads the bainative library when the class is initialized and wraps its native calls: an
 * instance returns the BAI function table pointer and fails fast when it is zero. Two static
 * natives block and open a condition variable.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import com.galrinex.android.middleware.JniMiddleware;

public class BaiNative
{
    static
    {
        System.loadLibrary("bainative");
    }

    protected JniMiddleware middleware = null;

    public BaiNative(JniMiddleware jniMiddleware)
    {
        middleware = jniMiddleware;
    }

    /***** Native methods *****/
    private native long getFunctionTablePointer();

    public static native void blockConditionVariable();

    public static native void openConditionVariable();

    /***** Public methods *****/
    public long getBaiFunctionTable()
    {
        long baiFunctionTable = getFunctionTablePointer();
        // A zero pointer means no table is available, so callers never receive a zero pointer from
        // this method.
        if (baiFunctionTable == 0)
        {
            throw new RuntimeException("BAI did not return a usable table");
        }
        return baiFunctionTable;
    }
}
