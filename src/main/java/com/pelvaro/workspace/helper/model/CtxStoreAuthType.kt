package com.pelvaro.workspace.helper.model

/** A store's auth type as its URL header tells it: CIPDSAUTH when the header is set, else UNDEFINED. */
enum class CtxStoreAuthType {
    CIPDSAUTH,
    UNDEFINED
}
