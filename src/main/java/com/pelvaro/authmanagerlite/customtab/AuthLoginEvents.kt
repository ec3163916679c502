/*
 * Turns a sign-in page's outcome into an RxBus event. The event's class depends on the auth type,
 * so OIDC sign-ins and store sign-ins are heard through separate event classes, each with a
 * success carrying the redirect url and a failure carrying the error.
 */
package com.pelvaro.authmanagerlite.customtab

import com.pelvaro.authmanagerlite.common.RxBus
import com.pelvaro.authmanagerlite.common.contracts.IRXEvent
import com.pelvaro.authmanagerlite.data.model.AuthType

/** A sign-in page's outcome, posted on the RxBus: the redirect url it ended on, or why it failed. */
class DSAuthLoginSuccess(private val data: String) : IRXEvent<String> { override fun get() = data }
/**
 * Carries the error that ended the sign-in, such as LoginCancelledByUser when the page is closed.
 */
class DSAuthLoginFailure(private val error: Throwable) : IRXEvent<Throwable> { override fun get() = error }
class OAuthLoginSuccess(private val data: String) : IRXEvent<String> { override fun get() = data }
class OAuthLoginFailure(private val error: Throwable) : IRXEvent<Throwable> { override fun get() = error }

/**
 * The only place that picks the event class: OAUTH maps to the OAuth events, and any other
 * AuthType (DSAUTH) maps to the DS auth ones.
 */
object AuthLoginEvents {
    fun publishSuccess(authType: AuthType, data: String) =
        RxBus.publish(if (authType == AuthType.OAUTH) OAuthLoginSuccess(data) else DSAuthLoginSuccess(data))

    /**
     * For example, a cancel on an OAUTH page goes out as OAuthLoginFailure.
     */
    fun publishFailure(authType: AuthType, error: Throwable) =
        RxBus.publish(if (authType == AuthType.OAUTH) OAuthLoginFailure(error) else DSAuthLoginFailure(error))
}
