/*
 * Provides the parse-then-validate sequence shared by JSON parsers. Subclasses decode the payload
 * in parseInternal, usually with the injected Gson, and check the result in validate. A failed
 * check reaches the caller of parse as an exception, not as a returned value.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.common.exceptions.OAuthTokenParseException
import com.pelvaro.authmanagerlite.common.exceptions.OIDCDiscoveryEndpointParseException
import com.google.gson.Gson
import org.koin.core.inject

abstract class JsonParserBase<T> : AMLKoinComponent {
    private val logger by inject<ILogger>()
    protected val gson by inject<Gson>()

    @Throws(OIDCDiscoveryEndpointParseException::class)
    internal abstract fun parseInternal(): T

    @Throws(AuthChallengeException::class, OAuthTokenParseException::class, OIDCDiscoveryEndpointParseException::class)
    internal abstract fun validate(t: T)

    @Throws(AuthChallengeException::class, OAuthTokenParseException::class, OIDCDiscoveryEndpointParseException::class)
    internal fun parse(): T {
        // Validation always runs on the freshly parsed object, and parse returns that same object.
        val parsed: T = parseInternal()
        validate(parsed)

        return parsed
    }
}
