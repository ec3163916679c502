package com.pelvaro.client.Receiver.util.autoconfig.utils

/**
 * Base of every result type; subclasses pass their outcome to isSuccess, so callers can branch
 * without a type check.
 */
sealed class Result<out T>(val isSuccess: Boolean)
