package com.pelvaro.client.Receiver.repository.authMan

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.ResponseBody
import okhttp3.internal.http.HttpMethod
import org.apache.http.HttpEntityEnclosingRequest
import org.apache.http.HttpResponse
import org.apache.http.HttpVersion
import org.apache.http.client.methods.HttpRequestBase
import org.apache.http.entity.ByteArrayEntity
import org.apache.http.message.BasicHttpResponse
import org.apache.http.message.BasicStatusLine
import java.io.IOException

/**
 * Sends an Apache HttpClient request over an OkHttp client and hands the answer back as an Apache
 * response, so the store APIs keep their Apache types on the auth library's path.
 */
class OkApacheClient(private val client: OkHttpClient) {

    @Throws(IOException::class)
    fun execute(request: HttpRequestBase): HttpResponse {
        val builder = Request.Builder().url(request.uri.toString())
        for (header in request.allHeaders) {
            builder.addHeader(header.name, header.value)
        }
        var body: RequestBody? = null
        if (request is HttpEntityEnclosingRequest && request.entity != null) {
            body = HttpEntityRequestBody(request.entity, request.getFirstHeader("Content-Type")?.value)
        } else if (HttpMethod.requiresRequestBody(request.method)) {
            body = ByteArray(0).toRequestBody(null)
        }
        builder.method(request.method, body)
        val response = client.newCall(builder.build()).execute()
        return toHttpResponse(response, response.body)
    }

    /** The body is read whole into the Apache response, which then outlives the OkHttp one. */
    fun toHttpResponse(response: Response, body: ResponseBody?): HttpResponse {
        val result = BasicHttpResponse(BasicStatusLine(HttpVersion.HTTP_1_1, response.code, response.message))
        for ((name, value) in response.headers) {
            result.addHeader(name, value)
        }
        if (body != null) {
            body.use {
                val entity = ByteArrayEntity(it.bytes())
                it.contentType()?.let { type -> entity.setContentType(type.toString()) }
                result.entity = entity
            }
        }
        return result
    }
}
