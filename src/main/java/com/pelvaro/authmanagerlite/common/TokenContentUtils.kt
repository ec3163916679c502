package com.pelvaro.authmanagerlite.common

import com.pelvaro.authmanagerlite.common.contracts.ILogger

/** Helpers for the token provider's queries. */
class TokenContentUtils {

    /** "?,?,..." with count placeholders, for an IN (...) selection. */
    fun getSelectionString(count: Int): String = List(count) { "?" }.joinToString(",")
}
