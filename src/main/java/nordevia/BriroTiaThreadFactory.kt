/*
 * Builds threads from the JDK default factory and gives each one a ThreadExceptionLogger, so an
 * uncaught throwable on it is logged.
 */
package nordevia

import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory

class BriroTiaThreadFactory : ThreadFactory {
    // custom thread factory for rapid scan operations
    override fun newThread(runnable: Runnable): Thread {
        val defaultThread = Executors.defaultThreadFactory().newThread(runnable)
        defaultThread.uncaughtExceptionHandler = ThreadExceptionLogger()
        return defaultThread

    }
}
