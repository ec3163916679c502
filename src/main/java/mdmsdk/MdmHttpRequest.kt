package mdmsdk

import java.net.URL

/** A request of the MDM SDK: its URL, headers and body (null for none). */
class MdmHttpRequest(val url: URL, val headers: Map<String, String>? = null, val body: ByteArray? = null)
