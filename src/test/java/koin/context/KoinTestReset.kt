package koin.context

import org.koin.core.context.GlobalContext

/**
 * Stops Koin and forgets the holder's application, so that the next test's app start begins a
 * fresh Koin (a device starts each process with neither).
 */
object KoinTestReset {
    @JvmStatic
    fun stop() {
        GlobalContext.stop()
        KoinHolder::class.java.getDeclaredField("application").apply { isAccessible = true }.set(null, null)
    }
}
