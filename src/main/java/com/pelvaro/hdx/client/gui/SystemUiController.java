package com.pelvaro.hdx.client.gui;

import android.annotation.TargetApi;
import android.view.View;

import com.pelvaro.hdx.client.capability.DeviceEdgeCase;

import sessionservice.SessionManager;

/** Handles immersive mode for a view */
public interface SystemUiController {
    /** A No operation SystemUI controller */
    static SystemUiController NO_OP = new SystemUiController() {
        // Nothing to apply, so there is never a pending change.
        @Override
        public void setImmersive(boolean isImmersive) {
        }

        @Override
        public void clearPending() {
        }

        @Override
        public void setImmersiveWithCallback(boolean isImmersive, Runnable runnable) {
            // With no change to wait for, the callback runs at once.
            if (runnable != null)
                runnable.run();
        }
    };

    /**
     * Requests that the system's immersive state be changed
     *
     * @param isImmersive true if the system must immersive, or false otherwise
     */
    void setImmersive(boolean isImmersive);

    /**
     * Requests that the system's immersive state be changed, callback is fired
     * right away unless a visibility change is still to be applied
     *
     * @param isImmersive true if the system must immersive, or false otherwise
     * @param runnable    to be called when the change is applied
     */
    void setImmersiveWithCallback(boolean isImmersive, Runnable runnable);

    /** Runs and clears the pending callbacks if a change was waiting to be applied */
    void clearPending();

    /** Creates a system UI controller for a view */
    @TargetApi(19)
    class SystemUiControllerFactory {
        public static SystemUiController forView(final View view) {
            return new SystemUiController() {
                // Callbacks waiting for the visibility change to take effect; several requests are
                // chained to run in order.
                private Runnable pending = null;
                // True while a visibility change is set and still to be confirmed through
                // clearPending.
                private boolean applied;

                @Override
                public void clearPending() {
                    // Without an applied change there is nothing pending to release here.
                    if (!applied)
                        return;

                    applied = false;

                    runPending();
                }

                private void runPending() {
                    Runnable r = pending;
                    if (r != null) {
                        pending = null;
                        r.run();
                    }
                }

                private static void chain(Runnable first, Runnable second) {
                    first.run();
                    second.run();
                }

                @Override
                public void setImmersive(boolean isImmersive) {
                    setImmersiveWithCallback(isImmersive, null);
                }

                @Override
                public void setImmersiveWithCallback(boolean isImmersive, Runnable runnable){
                    if (runnable != null) {
                        Runnable previous = pending;
                        pending = (previous != null) ? () -> chain(previous, runnable) : runnable;
                    }

                    try {
                        // On these devices the flags are never changed; the finally block still
                        // runs the pending callbacks.
                        if (DeviceEdgeCase.isZebraWorkstation(SessionManager.getInstance().getContext()))
                            return;
                        int oldFlags = view.getSystemUiVisibility();
                        int newFlags = withFlags(oldFlags,
                                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN, isImmersive);

                        if (newFlags != oldFlags) {
                            view.setSystemUiVisibility(newFlags);

                            // A change that differs only in the bits of value 6 is treated as
                            // applied at once, so callbacks run right away.
                            if ((newFlags ^ oldFlags) != 6) {
                                applied = true;
                                return;
                            }
                        }
                    } finally {
                        // Runs callbacks now unless an applied change must first be confirmed
                        // through clearPending.
                        if (!applied)
                            runPending();
                    }
                }

                private int withFlags(int flags, int test, boolean isImmersive) {
                    return isImmersive ? flags | test : flags & ~test;
                }
            };
        }
    }
}
