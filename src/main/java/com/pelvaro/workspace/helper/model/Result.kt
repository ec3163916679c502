package com.pelvaro.workspace.helper.model

/** What the workspace helper hands back to its callbacks and sync calls. */
sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
}
