/*
 * Supplies an int on demand. ConstantInt always returns its fixed value, and ObservableInt calls a
 * listener whenever setValue runs.
 */
package com.pelvaro.hdx.client.util;

public interface IntSource {
    int getAsInt();
    public static class ConstantInt implements IntSource {
        private final int value;

        public ConstantInt(final int value) {
            this.value = value;
        }

        @Override
        public int getAsInt() {
            return value;
        }
    }

    public static class ObservableInt implements IntSource {
        private volatile int value;
        private volatile ValueListener invalidationListener;

        @Override
        public int getAsInt() {
            return value;
        }

        /**
         * The listener is told on every call, even when newVal equals the old value; only the
         * return value reports whether the value changed.
         */
        public boolean setValue(final int newVal) {
            final int oldVal = value;
            final boolean changed = newVal != oldVal;
            value = newVal;

            final ValueListener listener = invalidationListener;
            if (listener != null)
                listener.onValueChanged(newVal, oldVal);

            return changed;
        }

        /**
         * Replaces the whole listener chain built by addChangeListener.
         */
        public void setListener(final ValueListener listener) {
            invalidationListener = listener;
        }

        /** Adds a listener beside those already set; each is told of every change, oldest first. */
        public void addChangeListener(final ValueListener listener) {
            final ValueListener previous = invalidationListener;
            // Wraps the earlier listener and the new one in a lambda that calls them in order.
            invalidationListener = previous == null ? listener : (val, oldVal) -> {
                previous.onValueChanged(val, oldVal);
                listener.onValueChanged(val, oldVal);
            };
        }

        public static interface ValueListener {
            public void onValueChanged(int val, int oldVal);
        }
    }
}
