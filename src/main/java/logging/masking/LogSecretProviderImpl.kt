/*
 * Supplies the words to mask in logs. On the first request it builds them from the config's
 * dictionary plus default words minus the config's excluded secrets, then caches the result in a
 * volatile field guarded by double-checked locking.
 */
package logging.masking

import java.security.InvalidParameterException
import logging2.ClientDependencyHolder
import logging3.LogSecretConfig
import logging3.LogSecretProvider

class LogSecretProviderImpl: LogSecretProvider {

    @Volatile
    private var cachedSecrets:Set<String>? = null
    private val defaultWords: DefaultSecretWords = DefaultSecretWords()
    private val config: LogSecretConfig = ClientDependencyHolder.getClientDependency()

    private fun validateConfig(config: LogSecretConfig) {

        if (config.getDictionary() == null || config.getDictionary()!!.isEmpty()) {
            throw InvalidParameterException(" Client logging secrets dictionary cannot be null or empty")
        }

    }

    override fun getSecrets(): Set<String> {
        if(cachedSecrets == null || cachedSecrets!!.isEmpty()) {
            synchronized(this) {
                // Checked again inside the lock so only one thread builds the set; a null or empty
                // cache means it is not built yet.
                if(cachedSecrets == null || cachedSecrets!!.isEmpty()) {
                    validateConfig(config)
                    val defaultSecrets: MutableSet<String> = defaultWords.getWords()
                    val excludedSecrets = config.getSecrets()
                    if (!excludedSecrets.isNullOrEmpty()) {
                        defaultSecrets.removeAll(excludedSecrets)
                    }
                    // Validation ensures the dictionary is non-empty, so the stored union is never
                    // empty and later calls skip the lock.
                    cachedSecrets = config.getDictionary()!! + defaultSecrets
                }
            }
        }
        return cachedSecrets!!
    }

    override fun isEnabled(): Boolean = config.isEnabled()

}
