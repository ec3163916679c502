/*
 * Reads an XML document of endpoint elements into a LeaseServiceEndpoints map of id to url,
 * walking the pull parser event by event. parseContent expects the parser on the endpoints start
 * tag. It creates mEndpoints and hands each endpoint start tag to parseEndpoint, while skipping
 * other elements. generate then returns the result, so it must run after parseContent, or the
 * lateinit property throws.
 */
package com.pelvaro.client.Receiver.repository.parsers

import com.pelvaro.client.Receiver.shield.init.LeaseServiceEndpoints
import com.pelvaro.client.Receiver.util.AppLog
import org.xmlpull.v1.XmlPullParser

class LeaseServiceEndpointsParser(parser: XmlPullParser) :
    BaseXmlParser(parser), DocumentParser<LeaseServiceEndpoints> {

    private val tag = "LeaseServiceEndpointsParser"

    private val endpointsElement = "endpoints"
    private val endpointElement = "endpoint"
    private val idAttribute = "id"
    private val urlElement = "url"

    /**
     * Assigned only by parseContent.
     */
    lateinit var mEndpoints: LeaseServiceEndpoints

    private fun parseEndpoint(serviceEndpoints: LeaseServiceEndpoints) {
        parser.require(XmlPullParser.START_TAG, namespace, endpointElement)
        // A missing or blank id returns with the parser still on the endpoint start tag, so the
        // outer loop walks that endpoint's children itself.
        val id = parser.getAttributeValue(namespace, idAttribute)
        if (id.isNullOrBlank()) {
            AppLog.error(tag, "ID cannot be null")
            return
        }
        var url: String? = null
        var event = parser.next()
        // Ends at the endpoint's end tag; nextText leaves the parser on the url end tag, which the
        // following next call steps past.
        while (event != XmlPullParser.END_TAG) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                if (parser.name.equals(urlElement, true)) {
                    url = parser.nextText()
                } else skipElement()
            }
            event = parser.next()
        }
        // An endpoint without a url element is dropped.
        if (url != null) serviceEndpoints.putEndpoint(id, url)
    }

    override fun parseContent() {
        parser.require(XmlPullParser.START_TAG, namespace, endpointsElement)

        mEndpoints = LeaseServiceEndpoints()

        var event = parser.next()
        // Runs to the end of the document rather than stopping at the endpoints end tag.
        while (event != XmlPullParser.END_DOCUMENT) {
            if (parser.eventType == XmlPullParser.START_TAG) {
                if (parser.name.equals(endpointElement, true)) {
                    parseEndpoint(mEndpoints)
                } else {
                    skipElement()
                }
            }
            event = parser.next()
        }
    }

    override fun generate(): LeaseServiceEndpoints {
        AppLog.debug(tag, "LeaseServiceEndpoints generated $mEndpoints")
        return mEndpoints
    }
}
