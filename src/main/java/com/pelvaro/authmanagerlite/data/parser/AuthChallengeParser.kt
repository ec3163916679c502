/*
 * Parses an authentication challenge header of the form "<scheme> key=\"value\", ..." into an
 * AuthChallenge. parseWithFallback checks the scheme prefix and delegates to
 * parseInternalWithFallback, which gathers every quoted key/value pair into a map and then reads
 * five required keys from it. If the service root hint is present but empty, the caller's fallback
 * URL is used instead. Any failure during parsing reaches the caller as AuthChallengeException.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import com.pelvaro.authmanagerlite.common.exceptions.AuthChallengeException
import com.pelvaro.authmanagerlite.data.model.AuthChallenge
import org.koin.core.inject
import java.util.HashMap
import java.util.regex.Pattern

internal class AuthChallengeParser : AMLKoinComponent {
        private val TAG = "AuthChallengeParser"
        // Matches key="value" or key:"value" pairs; group 1 is the key, group 2 the value
        private val regex = "(\\w+?\\-?\\w+)[:=][\"]([^\" ,]*)\""
        /**
         * The pattern is compiled once per instance and reused on every call. Keys need at least
         * two word characters with at most one inner hyphen, as in serviceroot-hint. Values may be
         * empty but cannot hold quotes, spaces or commas, so a pair like key="a b" is not matched
         * and is skipped.
         */
        private val pattern = Pattern.compile(regex)
        private val logger by inject<ILogger>()

        @Throws(AuthChallengeException::class)
        internal fun parseWithFallback(challenge: String, fallbackServiceUrl: String): AuthChallenge {
            // The prefix check is case-sensitive and sits outside the try block, so this exception
            // is thrown as is rather than wrapped again.
            if (!challenge.startsWith(CITRIX_AUTH_SCHEME)) {
                throw AuthChallengeException("Unsupported challenge format")
            }

            // Every exception is wrapped with the original as its cause, including the
            // NoSuchElementException that getValue throws for a missing key.
            return try {
                parseInternalWithFallback(challenge, fallbackServiceUrl)
            } catch (e: Exception) {
                throw AuthChallengeException(e.toString(), e)
            }
        }

        private fun parseInternalWithFallback(s: String, fallbackServiceUrl: String): AuthChallenge {
            val matchesMap = HashMap<String, String>()

            val matcher = pattern.matcher(s);
            // If a key appears twice, the later value overwrites the earlier one in the map.
            while (matcher.find()) {
                val key = matcher.group(KEY_INDEX)
                val value = matcher.group(VALUE_INDEX)
                matchesMap.put(key, value)
            }

            val strRealm = "realm"
            val strReqtokentemplate = "reqtokentemplate"
            val strReason = "reason"
            val strLocations = "locations"
            val strServicerootHint = "serviceroot-hint"
            // getValue throws if the hint key is absent. Only a present but empty hint, such as
            // serviceroot-hint="", falls back to the caller's URL.
            var serviceRootHint = matchesMap.getValue(strServicerootHint)
            if (serviceRootHint.isEmpty()) {
                logger.warn(TAG, "!@ Service root hint is empty, falling back to service url provided")
                serviceRootHint = fallbackServiceUrl
            }

            logger.info(TAG, "Parsing CitrixAuth challenge finished...")

            // realm, reqtokentemplate, reason and locations must all be present, although any of
            // them may be empty.
            val authChallenge = AuthChallenge(
                matchesMap.getValue(strRealm),
                matchesMap.getValue(strReqtokentemplate),
                matchesMap.getValue(strReason),
                matchesMap.getValue(strLocations),
                serviceRootHint
            )

            return authChallenge
        }

        companion object {
            private val CITRIX_AUTH_SCHEME = "CitrixAuth"
            private val KEY_INDEX: Int = 1
            private val VALUE_INDEX: Int = 2
        }
}
