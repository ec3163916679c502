package com.pelvaro.mdm.api.contracts

/** The HTTP method of a request the MDM SDK hands to the app's MdmHttpClient. */
enum class HttpMethod {
    GET,
    POST,
    HEAD,
    PUT,
    DELETE,
    OPTIONS,
    PATCH
}
