package logging3

/**
 * Provider for sensitive data elements that need to be removed from logs.
 */
interface LogSecretProvider {
    /**
     * Returns the strings whose presence in a message causes that message to be masked.
     */
    fun getSecrets(): Set<String>
    fun isEnabled():Boolean
}
