/*
 * Replaces the whole log message with a fixed mask when the provider is enabled and the message
 * contains any of its secrets.
 */
package logging.masking

import logging3.LogSecretProvider

class LogMasker(private var logSecretProviderList: LogSecretProvider) {

    private val mask = "*********** masked ***********"

    fun maskSecrets(logMessage:String):String {
        var preparedMessage = logMessage
        if(logSecretProviderList.isEnabled()) {
            logSecretProviderList.getSecrets().forEach {
                // The match is a case-sensitive substring test, e.g. "user" matches "username=x",
                // and one hit masks the entire message.
                if(logMessage.contains(it)) {
                    preparedMessage = mask
                    return@forEach
                }
            }
        }
        return preparedMessage
    }

}
