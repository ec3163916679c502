package com.pelvaro.authmanagerlite.data.model

/** The HTTP method of a request that needs a token. */
enum class RequestType { GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH }
