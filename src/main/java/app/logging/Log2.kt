/*
 * Sends formatted messages to one shared LogBackend: log and logError pass the format string and
 * arguments through LogFormatter.format, then hand the text to the backend, with logError adding
 * android.util.Log.ERROR as the level. The formatter also acts as the LogSecretConfig registered
 * with ClientDependencyHolder while the object initializes. It reports hiddenKeys as its
 * dictionary, is always enabled and reports no secrets.
 */
package app.logging

import logbackend.LogBackend
import logging2.ClientDependencyHolder
import logging3.LogSecretConfig

object Log2
{
    @JvmField val logFormatter = LogFormatter()

    // Kotlin runs property initializers and init blocks in declaration order, so this runs after
    // logFormatter is set and before logger and hiddenKeys are assigned.
    init
    {
        ClientDependencyHolder.setClientDependency(logFormatter)
    }

    @JvmField val logger = LogBackend()

    @JvmField val hiddenKeys = hashSetOf("id")

    @JvmStatic
    fun log(tag: String, msgFormat: String, vararg args: String) {
        logger.log(tag, logFormatter.format(msgFormat, *args))
    }

    @JvmStatic
    fun logError(tag: String, msgFormat: String, vararg args: String) {
        logger.logInt(tag, logFormatter.format(msgFormat, *args), android.util.Log.ERROR)
    }

    class LogFormatter : LogSecretConfig
    {
        override fun getDictionary(): Set<String>? {
            return hiddenKeys
        }

        override fun isEnabled(): Boolean {
            return true
        }

        override fun getSecrets(): MutableSet<String>? {
            return null;
        }

        // Writes through the backend's write call rather than log, after the same formatting as
        // Log2.log.
        fun write(tag: String, msgFormat: String, vararg args: String) {
            logger.write(tag, format(msgFormat, *args))
        }

        // With no arguments the format string is returned as is, so a literal % in a plain message
        // is not parsed; otherwise String.format fills it, e.g. format("%s=%s", "a", "b") gives
        // "a=b".
        fun format(msgFormat: String, vararg args: String): String {
            var message = ""
            if(args.isEmpty()) message = msgFormat
            else{
                message = String.format(msgFormat, *args)
            }

            return message
        }
    }
}
