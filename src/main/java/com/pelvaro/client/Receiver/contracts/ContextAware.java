/*
 * Lets an implementer receive an Android Context through one attach call.
 */
package com.pelvaro.client.Receiver.contracts;

import android.content.Context;

public interface ContextAware {
    void attachContext(Context context);
}
