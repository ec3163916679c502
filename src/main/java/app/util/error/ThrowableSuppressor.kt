/*
 * Overrides a to record exception as suppressed on cause via addSuppressed.
 */
package app.util.error

import of.a_2

open class ThrowableSuppressor : a_2() {
    override fun a(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
