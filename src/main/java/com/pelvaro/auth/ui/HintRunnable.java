/*
 * Sets the listener's stored hint on its edit field when run; FocusHintListener posts it when the
 * field gains focus.
 */
package com.pelvaro.auth.ui;

class HintRunnable implements Runnable {
    final FocusHintListener listener;

    HintRunnable(FocusHintListener listener) {
        this.listener = listener;
    }

    public void run() {
        this.listener.editText.setHint(this.listener.hint);
    }
}
