/*
 * Routes errors that RxJava cannot deliver to a subscriber into one global handler.
 * setRxJavaErrorHandler registers ErrorConsumer with RxJavaPlugins, which then calls accept for
 * each such error. The consumer unwraps UndeliverableException, logs and drops I/O and
 * interruption errors, forwards null-pointer, illegal-argument and illegal-state errors to the
 * current thread's uncaught exception handler, and only logs anything else.
 */
package com.pelvaro.authmanagerlite

import com.pelvaro.authmanagerlite.common.contracts.ILogger
import io.reactivex.exceptions.UndeliverableException
import java.io.IOException
import io.reactivex.plugins.RxJavaPlugins
import org.koin.core.inject
import io.reactivex.functions.Consumer

internal object RxJavaErrorHandler : AMLKoinComponent {

    private const val TAG = "RxJavaErrorHandler"

    /**
     * Resolved lazily through Koin on first use, so Koin must be started before any error reaches
     * the handler.
     */
    private val logger: ILogger by inject()
    private object ErrorConsumer : Consumer<Throwable> {
        override fun accept(t: Throwable) {
            handleError(t)
        }

        private fun handleError(ex: Throwable) {
            var error = ex
            if (error is UndeliverableException) {
                logger.error(TAG, "Undeliverable exception received " + error.message)
                // The wrapped cause is what gets classified below, so an undeliverable IOException
                // is dropped like a direct one.
                error = error.cause!!
            }
            if (error is IOException) {
                logger.error(TAG, "IOException received " + error.message)
                return
            }
            if (error is InterruptedException) {
                logger.error(TAG, "InterruptedException received " + error.message)
                return
            }
            // Programming errors are passed on to the thread's uncaught exception handler
            if (error is NullPointerException || error is IllegalArgumentException) {
                logger.error(TAG, "NullPointerException or IllegalArgumentException received " + error.message)
                val uncaughtExceptionThread = Thread.currentThread()
                uncaughtExceptionThread.uncaughtExceptionHandler
                    .uncaughtException(Thread.currentThread(), error)
                return
            }
            if (error is IllegalStateException) {
                logger.error(TAG, "IllegalStateException received " + error.message)
                val uncaughtExceptionThread = Thread.currentThread()
                uncaughtExceptionThread.uncaughtExceptionHandler
                    .uncaughtException(Thread.currentThread(), error)
                return
            }

            logger.error(TAG, "Undeliverable exception received, not sure what to do " + error.message)
        }
    }

    /**
     * Replaces any handler set before, so call it early, before streams can emit undeliverable
     * errors.
     */
    fun setRxJavaErrorHandler() { RxJavaPlugins.setErrorHandler(ErrorConsumer) }
}
