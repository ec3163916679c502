package events;

/**
 * Identifies an event stream; equality on the bus comes from the id alone, not from the name, type
 * or flags.
 */
public final class EventKey<T> {
    /**
     * Shared counter, read and advanced only while holding the class lock, so every key gets its
     * own id.
     */
    private static int nextId;

    final int id;

    /**
     * Is this key sticky?
     */
    private boolean sticky;

    /**
     * The default value.
     */
    final T value;

    /**
     * Queue name, type and the backwards/forwards flags are accepted but not stored.
     */
    EventKey(String queueName, Class<T> type, boolean backwards,
             T value, boolean forwards, boolean isSticky) {
        this.value = value;
        this.sticky = isSticky;
        // Ids rise from 0 in build order, so the first key built gets 0, the next 1, and so on.
        synchronized (EventKey.class) { this.id = nextId++; }
    }

    /**
     * The default builder.
     *
     * @param type The class that represents the key type.
     * @param <T>  The generic type.
     * @return The builder we will get back.
     */
    public static <T> Builder<T> builder(Class<T> type) {
        return new Builder<>(type);
    }

    public boolean isSticky() {
        return sticky;
    }

    /**
     * The builder that helps us generate an {@link EventKey}
     */
    public static final class Builder<T> {
        /**
         * The type associated with this builder.
         */
        private final Class<T> type;
        /**
         * The name of the queue.
         */
        private String queueName;
        /**
         * Backwards flag.
         */
        private boolean backwards;
        /**
         * Forwards flag.
         */
        private boolean forwards;
        /**
         * Is this sticky?
         */
        private boolean sticky;
        /**
         * The default value.
         */
        private T value;

        /**
         * The regular constructor with the type.
         *
         * @param type The type
         */
        Builder(Class<T> type) {
            this.type = type;
        }

        /**
         * Set the name of the queue.
         *
         * @param queueName The name of the queue.
         * @return The builder.
         */
        public final Builder<T> setQueueName(String queueName) {
            this.queueName = queueName;
            return this;
        }

        /**
         * @return The {@link EventKey} as configured from this builder.
         */
        public final EventKey<T> build() {
            // Without an explicit name the queue is named from the type, e.g. String.class gives
            // "StringQueue".
            if (queueName == null) {
                this.queueName = type.getSimpleName() + "Queue";
            }
            return new EventKey<>(queueName, type,
                    backwards, value, forwards, sticky);
        }
    }
}
