package com.pelvaro.client.Receiver.util.autoconfig.utils

/**
 * Base of every result type; subclasses pass their outcome to isSuccess, so callers can branch
 * without a type check.
 */
sealed class Result<out T>(val isSuccess: Boolean)

/**
 * A call that gave its data.
 */
class Success<out T>(val data: T) : Result<T>(true)

/**
 * A call that failed, with the reason.
 */
class Failure<out T>(val exception: Exception) : Result<T>(false)
