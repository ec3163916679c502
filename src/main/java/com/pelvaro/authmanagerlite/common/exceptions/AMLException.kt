package com.pelvaro.authmanagerlite.common.exceptions

/** A failure of the auth manager, with a message or the failure that caused it. */
open class AMLException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

/** Neither the store nor a cache holds what was asked for. */
class NoDataError : AMLException("No data")

/** The user cancelled the sign-in. */
class LoginCancelledByUser : AMLException {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}

/** A WWW-Authenticate challenge that is not a CitrixAuth one or lacks a field. */
class AuthChallengeException : AMLException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}

/** A challenge whose reason the token flow cannot act on. */
class UnexpectedChallengeReason(message: String) : AMLException(message)

/** A token response that lacks a field the token needs. */
class OAuthTokenParseException(message: String) : AMLException(message)

/** An OIDC discovery document that lacks what the sign-in needs. */
class OIDCDiscoveryEndpointParseException(message: String) : AMLException(message)

/** An HTTP status the request did not expect. */
class UnexpectedResponseCode(val code: Int) : AMLException("Unexpected response code $code")

/** Encrypting or decrypting a stored token failed. */
class AemGcmCryptoException(message: String, cause: Throwable) : AMLException(message, cause)

/** A request token response the server sent could not be read. */
class RequestTokenResponseException(message: String) : AMLException(message)

/** A server answer that is not what the token chain expects; the answer is kept for the caller. */
class UnexpectedResponse(val response: okhttp3.Response, val responseBody: okhttp3.ResponseBody?,
                         val errorBody: okhttp3.ResponseBody?) : AMLException("Unexpected response ${response.code}")

class InvalidTokenType(message: String) : AMLException(message)

class UnexpectedResponseType(message: String) : AMLException(message)

/** A token the server no longer accepts. */
class TokenExpiredError : AMLException("Token expired")

/** A request token choices document that could not be read. */
class RequestTokenChoiceException(message: String) : AMLException(message)

/** An explicit forms authenticate response that could not be read. */
class ExplicitFormsAuthResponseException(message: String) : AMLException(message)
