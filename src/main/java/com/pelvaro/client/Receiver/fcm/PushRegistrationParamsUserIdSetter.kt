/*
 * Writes userId into the given params in place and returns that same instance, not a copy.
 */
package com.pelvaro.client.Receiver.fcm

import app.store.registration.PushRegistrationParams

internal object PushRegistrationParamsUserIdSetter : (PushRegistrationParams, String) -> PushRegistrationParams {
    override fun invoke(params: PushRegistrationParams, userId: String): PushRegistrationParams {
        params.userId = userId
        return params
    }
}
