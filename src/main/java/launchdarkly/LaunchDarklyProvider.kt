/*
 * Exposes one shared LaunchDarklyStoreSettings as the LaunchDarklyStore instance.
 */
package launchdarkly

class LaunchDarklyProvider {
    companion object {
        val instance: LaunchDarklyStore = LaunchDarklyStoreSettings()
    }
}
