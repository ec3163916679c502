package com.pelvaro.mdm.api

/** The outcome of an MDM SDK call: the value it returned, or the exception it failed with. */
sealed class ApiResultFor<out T> {
    data class Success<out T>(val value: T) : ApiResultFor<T>()

    data class Failure(val exception: Exception) : ApiResultFor<Nothing>()
}
