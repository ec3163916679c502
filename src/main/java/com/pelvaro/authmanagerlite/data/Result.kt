package com.pelvaro.authmanagerlite.data

import okhttp3.Response
import okhttp3.ResponseBody

/** The outcome of a token request. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Failure(val error: Throwable) : Result<Nothing>()
    /** The server answered, but not with a token: its answer is handed back as it came. */
    data class FailureResponse(val response: Response?, val responseBody: ResponseBody?,
                               val errorBody: ResponseBody? = null) : Result<Nothing>()
    data class Cancelled(val error: Throwable) : Result<Nothing>()
}
