package com.pelvaro.authmanagerlite.data.model

import okhttp3.Headers
import okhttp3.Response
import okhttp3.ResponseBody

/** The app's own request as it came back: status, headers, the raw answer and its body. */
data class InternalResponse(val code: Int, val headers: Headers, val raw: Response,
                            val response: ResponseBody?, val errorResponseData: ResponseBody?)
