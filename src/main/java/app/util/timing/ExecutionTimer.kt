@file:JvmName("ExecutionTimer")

package app.util.timing

/**
 * Executes [code] and returns a Pair of its result and elapsed time in milliseconds.
 * Uses System.nanoTime() for monotonic, high-precision measurement.
 */
inline fun <T> measureWithResult(code: () -> T): Pair<T, Double> {
    // nanoTime is monotonic, so the difference is unaffected by wall-clock changes.
    val start = System.nanoTime()
    val result = code()
    // Nanoseconds divided by 1_000_000.0 gives fractional milliseconds, e.g. 2_500_000 ns becomes
    // 2.5 ms.
    val elapsed = (System.nanoTime() - start) / 1_000_000.0
    return Pair(result, elapsed)
}

/**
 * Executes [code] and returns elapsed time in milliseconds.
 */
inline fun measureMillis(code: () -> Unit): Double {
    val start = System.nanoTime()
    code()
    return (System.nanoTime() - start) / 1_000_000.0
}
