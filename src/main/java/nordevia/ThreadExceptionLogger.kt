package nordevia

import display.AppLogger

class ThreadExceptionLogger : Thread.UncaughtExceptionHandler {
    // logs any exceptions that happen in background threads
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        // Failures are logged at info level, and the throwing thread still terminates.
        val message = "Exception in Rapid Scan Conversion for $thread and Exception is $throwable"
        AppLogger.info(BriroTiaHolder.logTag, message)

    }

}
