package mdmsdk

import java.net.URL

/** A request of the MDM SDK: its URL, headers and body (null for none). */
class HttpRequest2(val url: URL, val headers: Map<String, String>? = null, val body: ByteArray? = null)
