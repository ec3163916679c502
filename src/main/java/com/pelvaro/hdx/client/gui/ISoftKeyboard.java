package com.pelvaro.hdx.client.gui;

/**
 * An abstraction of the Android soft keyboard API.
 */
public interface ISoftKeyboard {
    /**
     * Request notification of keyboard visibility state change.
     *
     * @param cb    the callback to invoke on state change
     *              to "hidden", or immediately if already hidden
     */
    void addWhenHidden(ISoftKeyboard.StateListener cb);

    /**
     * Request notification of keyboard visibility state change.
     *
     * @param cb    the callback to invoke on state change
     *              to "shown", or immediately if already shown
     */
    void addWhenShown(ISoftKeyboard.StateListener cb);

    /**
     * Query the keyboard state synchronously.
     * @return  current state
     */
    ISoftKeyboard.State getState();

    /**
     * Summarise a keyboard state - here, "going down / up" means
     * the change has started (and has not yet completed).
     */
    enum State {
        DOWN,
        COMING_UP,
        UP,
        GOING_DOWN;

        /**
         * Request notification of keyboard state change matching the "current" keyboard state.
         *
         * @param skb    the keyboard to query
         */
        public static void dispatchCurrent(ISoftKeyboard skb) {
            // The NO_OP listener only triggers the add call matching the current state; the
            // callback itself does nothing.
            ISoftKeyboard.State.dispatch(skb, ISoftKeyboard.StateListener.NO_OP);
        }

        /**
         * States in transition are grouped with their target, so COMING_UP waits for "shown" and
         * GOING_DOWN waits for "hidden".
         */
        static void dispatch(ISoftKeyboard skb, ISoftKeyboard.StateListener cb) {
            switch(skb.getState()) {
                case UP:
                case COMING_UP:
                    skb.addWhenShown(cb);
                    break;
                case DOWN:
                case GOING_DOWN:
                    skb.addWhenHidden(cb);
                    break;
            }
        }
    }

    /**
     * Callback to handle keyboard state listener results.
     */
    interface StateListener {
        /**
         * Shared do-nothing listener, used where a callback is needed but its result is ignored.
         */
        StateListener NO_OP = ISoftKeyboard.StateListener::ignore;

        private static void ignore(State state) {}

        /**
         * The event notification routine.
         *
         * @param newState  the state that we reached.
         */
        void onStateChanged(ISoftKeyboard.State newState);
    }
}
