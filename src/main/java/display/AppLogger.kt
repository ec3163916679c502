/*
 * Gives the app one static logging entry point, which passes every call to a single LogBackend
 * instance. Message methods that take string varargs format the text with String.format only when
 * arguments are given. error and logInt pass their arguments on unformatted. The companion also
 * acts as the LogSecretConfig and registers itself with ClientDependencyHolder when it is first
 * initialised. It reports logging as disabled and supplies one set of plain key words and one set
 * of space-padded key words.
 */
package display

import logbackend.LogBackend
import logging2.ClientDependencyHolder
import logging3.LogSecretConfig

class AppLogger {
    companion object LoggerImpl : LogSecretConfig {
        // Registered before the backend and key sets are created
        init {
            ClientDependencyHolder.setClientDependency(this)
        }

        val backend = LogBackend()
        /**
         * These entries keep their surrounding spaces, so " pin " here is a different string from
         * "pin" in trimmedKeys.
         */
        private val sensitiveKeys = hashSetOf(" user ", " pin ", " session ")
        private val trimmedKeys = hashSetOf("user", "pin", "session")

        override fun isEnabled(): Boolean = false

        override fun getSecrets(): Set<String> = trimmedKeys

        override fun getDictionary(): Set<String> = sensitiveKeys

        private fun formatMessage(msgFormat: String, vararg args: String): String {
            // With no arguments the text is used as is, so warn(tag, "50%") logs "50%", while any
            // arguments send it through String.format, where a literal percent must be written
            // "%%".
            return if (args.isEmpty()) msgFormat else String.format(msgFormat, *args)
        }

        fun warn(tag: String, msgFormat: String, vararg args: String) {
            backend.warn(tag, formatMessage(msgFormat, *args))
        }

        fun error(tag: String, msgFormat: String, extra: Throwable) {
            // The message goes to the backend unformatted, together with the throwable.
            backend.error(tag, msgFormat, extra)
        }

        @JvmStatic
        fun debug(tag: String, msgFormat: String, vararg args: String) {
            backend.debug(tag, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun throwableToString(e: Throwable): String {
            return backend.throwableToString(e)
        }

        @JvmStatic
        fun logInt(tag: String, msgFormat: String, arg: Int) {
            // The format and the int are both passed to the backend, which does any formatting.
            backend.logInt(tag, msgFormat, arg)
        }

        fun verbose(tag: String, msgFormat: String, vararg args: String) {
            backend.verbose(tag, formatMessage(msgFormat, *args))
        }

        @JvmStatic
        fun info(tag: String, msgFormat: String, vararg args: String) {
            backend.info(tag, formatMessage(msgFormat, *args))
        }
    }
}
