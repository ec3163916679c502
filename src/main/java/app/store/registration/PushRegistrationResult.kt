package app.store.registration

/**
 * The outcome of a push registration: the id under which the device is registered.
 */
data class PushRegistrationResult(val deviceId: String)
