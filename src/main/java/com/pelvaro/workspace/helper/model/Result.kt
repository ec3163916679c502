package com.pelvaro.workspace.helper.model

import com.pelvaro.workspace.helper.common.ProviderError

/** What the workspace helper hands back to its callbacks and sync calls. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Error(val error: ProviderError) : Result<Nothing>()
}
