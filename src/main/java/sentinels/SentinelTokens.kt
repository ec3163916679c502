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
    }
}
