package com.pelvaro.hdx.client.gui;

import android.os.Handler;
import android.os.Looper;

/**
 * Posts itself to the handler when called off its looper. On the looper thread it records the task
 * as pending and runs it only if nothing is in flight.
 */
class HandlerPostedRunnable implements Runnable {

    final HandlerSoftKeyboard owner;
    final Handler handler;
    final Runnable task;

    HandlerPostedRunnable(HandlerSoftKeyboard owner, Handler handler, Runnable task) {
        this.owner = owner;
        this.handler = handler;
        this.task = task;
    }

    public void run() {
        // users of the SoftKeyboard API may trigger behaviors in threads other than the
        // originating thread. This wrapper ensures a single thread is performing the actual
        // changes (specified by a handler) and that only one underlying task runs at a time
        if (Looper.myLooper() != this.handler.getLooper()) {
            this.handler.post(this);
        } else {
            // Asking again for the already pending operation is a no-op.
            if (this.owner.pending == this.task) {
                return;
            }

            this.owner.pending = this.task;
            if (this.owner.current == null) {
                this.owner.current = this.owner.pending;
                this.owner.current.run();
            }
        }
    }
}
