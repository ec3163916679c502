package sentinels

// shared marker objects
class SentinelTokens {
    /**
     * Each token is a distinct Any instance, so it is only equal to itself by identity.
     */
    companion object {
        internal val tokenA = Any()
        internal val tokenB = Any()
        internal val tokenC = Any()
        internal val tokenD = Any()

        /** The lease lock: the lease workflow and its workers (call-home, properties) run under it. */
        @JvmStatic
        fun getLock(): Any = tokenD

        /** The connection-lease sync lock: one sync at a time touches the lease store and files. */
        @JvmStatic
        fun syncLock(): Any = tokenC
    }
}
