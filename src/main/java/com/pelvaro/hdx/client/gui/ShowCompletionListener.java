package com.pelvaro.hdx.client.gui;

/**
 * Called when the controller finishes an operation. It either finishes up, if nothing newer was
 * queued, or starts the most recent request.
 */
class ShowCompletionListener implements ISoftKeyboard.StateListener {

    final HandlerSoftKeyboard owner;

    ShowCompletionListener(HandlerSoftKeyboard owner) {
        this.owner = owner;
    }

    @Override
    public void onStateChanged(ISoftKeyboard.State state) {
        // executed when operations complete
        if (this.owner.pending == null) {
            return;
        }

        if (this.owner.current == this.owner.pending) {
            // no other operation was requested while this one was running
            this.owner.current = this.owner.pending = null;
            this.owner.notifyListeners();
            return;
        }

        // run the operation requested last
        this.owner.current = this.owner.pending;
        // Intermediate requests made meanwhile are skipped; only the last one runs.
        this.owner.current.run();
    }
}
