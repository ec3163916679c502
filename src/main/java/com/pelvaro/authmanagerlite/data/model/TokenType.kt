package com.pelvaro.authmanagerlite.data.model

/**
 * Which kind of token a stored row holds; value is what the tokens table keeps (the app's
 * PrimaryTokenDataSource writes "0" for a sign-in token).
 */
enum class TokenType(val value: String) {
    PRIMARY("0"),
    SECONDARY("1")
}
