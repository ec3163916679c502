/*
 * Supplies the client's secret dictionary, a set of default-word exclusions, and the masking
 * switch.
 */
package logging3

interface LogSecretConfig {
    fun getSecrets(): Set<String>?
    fun getDictionary(): Set<String>?
    fun isEnabled():Boolean
}
