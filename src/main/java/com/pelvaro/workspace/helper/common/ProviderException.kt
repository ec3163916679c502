package com.pelvaro.workspace.helper.common

/** Why the workspace helper could not answer. */
enum class ProviderError {
    NETWORK_ERROR,
    UNKNOWN_ERROR
}

class ProviderException(private val providerError: ProviderError, cause: Throwable? = null) : Exception(providerError.name, cause) {
    fun getError(): ProviderError = providerError
}
