package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.data.model.RequestTokenResponse
import org.xmlpull.v1.XmlPullParser

/**
 * Reads the token service's request token response: the token, when it was issued and expires,
 * its life time and the web logoff url. serviceUrl is the service the token is for.
 */
internal class RequestTokenResponseParser(input: String, private val serviceUrl: String) :
        XmlPullParserBase<RequestTokenResponse>(input) {

    override fun parse(): RequestTokenResponse {
        val values = HashMap<String, String>()
        var text = ""
        var eventType = basePullParser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> text = ""
                XmlPullParser.TEXT -> text = basePullParser.text.trim()
                XmlPullParser.END_TAG -> values[basePullParser.name.lowercase()] = text
            }
            eventType = basePullParser.next()
        }
        parsingSuccedded(TAG)
        val expiry = values["expiry"] ?: ""
        return RequestTokenResponse(serviceUrl, values["issuetime"] ?: "", expiry,
                values["lifetime"] ?: "", values["token"] ?: "", AMLDateParser().toUtcMillis(expiry),
                values["logoffurl"], serviceUrl)
    }

    private val TAG = "RequestTokenResponseParser"
}
