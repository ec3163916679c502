/*
 * Adapts an Apache HttpEntity to an OkHttp RequestBody, streaming the entity's bytes into the sink
 * when OkHttp writes the request.
 */
package com.pelvaro.client.Receiver.repository.authMan

import java.io.IOException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.BufferedSink
import org.apache.http.HttpEntity

internal class HttpEntityRequestBody(private val entity: HttpEntity, private val mediaTypeString: String?) : RequestBody() {

    private val defaultMediaType = "application/octet-stream".toMediaTypeOrNull()
    /**
     * The explicit type string wins, then the entity's Content-Type header, then
     * application/octet-stream; an unparsable string gives null rather than the default.
     */
    private val contentType: MediaType? = if (mediaTypeString != null) {
        mediaTypeString.toMediaTypeOrNull()
    } else if (entity.contentType != null) {
        entity.contentType.value.toMediaTypeOrNull()
    } else defaultMediaType
    override fun contentType(): MediaType? {
        return contentType
    }

    override fun contentLength(): Long {
        return entity.contentLength
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        entity.writeTo(sink.outputStream())
    }
}
