package com.pelvaro.authmanagerlite.data.model

/** Which kind of token a stored row holds; value is what the tokens table keeps. */
enum class TokenType(val value: String) {
    PRIMARY("primary"),
    SECONDARY("secondary")
}
