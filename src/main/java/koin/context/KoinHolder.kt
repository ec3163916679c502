/*
 * Holds the single KoinApplication passed to startApplication. A second start throws
 * KoinAppAlreadyStartedException, and requireApplication throws IllegalStateException until the
 * first start.
 */
package koin.context

import org.koin.core.KoinApplication
import org.koin.core.error.KoinAppAlreadyStartedException

object KoinHolder {
    private var application: KoinApplication? = null

    @JvmStatic
    fun requireApplication(): KoinApplication {
        return checkNotNull(application) { "KoinApplication has not been started" }
    }

    @JvmStatic
    fun getApplication(): KoinApplication? {
        return application
    }

    @JvmStatic
    fun startApplication(koinApplication: KoinApplication) {
        if (application != null) {
            throw KoinAppAlreadyStartedException("A Koin Application has already been started")
        }
        application = koinApplication
    }
}
