/*
 * Serializes show and hide requests for a wrapped controller onto one handler thread, keeping only
 * the latest request queued behind the one in progress. Each add call registers its listener, then
 * runs a task wrapped in HandlerPostedRunnable. That wrapper reposts itself to the handler and
 * starts the task only when nothing is current. ShowCompletionListener later either clears both
 * slots and notifies listeners, or starts the newer pending task.
 */
package com.pelvaro.hdx.client.gui;

import android.os.Handler;

class HandlerSoftKeyboard extends SoftKeyboardController.ListeningSoftKeyboard {
    final SoftKeyboardController controller;
    final Handler handler;
    final private Runnable showTask;
    final private Runnable hideTask;
    /**
     * Latest requested task and the task now running; the handler-posted wrapper sets them and the
     * completion listener advances or clears them.
     */
    Runnable pending;
    Runnable current;

    private Runnable wrapForHandler(Handler handler, Runnable task) {
        return new HandlerPostedRunnable(this, handler, task);
    }

    private static void doShow(SoftKeyboardController controller, StateListener completionListener) {
        controller.addWhenHidden(completionListener);
    }

    private static void doHide(SoftKeyboardController controller, StateListener completionListener) {
        controller.addWhenShown(completionListener);
    }

    HandlerSoftKeyboard(Handler handler, SoftKeyboardController controller) {
        this.handler = handler;
        this.controller = controller;
        // One listener instance serves both tasks, so a completion from either one advances the
        // same pending/current pair.
        StateListener completionListener = new ShowCompletionListener(this);

        this.showTask = wrapForHandler(handler, () -> doShow(controller, completionListener));
        this.hideTask = wrapForHandler(handler, () -> doHide(controller, completionListener));

        this.current = null;
        this.pending = null;
    }

    @Override
    public void sizeChanged(int oldw, int oldh, int w, int h, StateListener listener) {
        controller.sizeChanged(oldw, oldh, w, h, listener);
    }

    @Override
    public synchronized void addWhenHidden(StateListener listener) {
        addListener(listener);
        this.showTask.run();
    }

    @Override
    public synchronized void addWhenShown(StateListener listener) {
        addListener(listener);
        this.hideTask.run();
    }

    @Override
    public State getState() {
        return this.controller.getState();
    }
}
