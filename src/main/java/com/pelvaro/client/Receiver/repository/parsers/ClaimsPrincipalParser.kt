/*
 * Scans an XML document from its claimsPrincipal start tag to the end of the document, looking for
 * a display name. Any start tag with at least two attributes whose first attribute value equals
 * "displayName", ignoring case, sets the name from its second attribute value. The last match
 * wins, and generate returns an empty string if nothing matched.
 */
package com.pelvaro.client.Receiver.repository.parsers

import org.xmlpull.v1.XmlPullParser

class ClaimsPrincipalParser(parser: XmlPullParser) : BaseXmlParser(parser), DocumentParser<String> {

    private var displayName = ""

    override fun parseContent() {
        parser.require(XmlPullParser.START_TAG, namespace, CLAIMS_ELEMENT)

        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.attributeCount >= 2) {
                if (parser.getAttributeValue(0).equals(DISPLAY_NAME_ATTRIBUTE, true)) {
                    displayName = parser.getAttributeValue(1)
                }
            }
            event = parser.next()
        }
    }

    override fun generate(): String = displayName

    companion object {
        private const val CLAIMS_ELEMENT = "claimsPrincipal"
        private const val DISPLAY_NAME_ATTRIBUTE = "displayName"
    }
}
