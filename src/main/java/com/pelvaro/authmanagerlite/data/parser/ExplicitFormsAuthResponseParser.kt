/*
 * Builds an AuthenticateResponse from an explicit forms XML document in one pass over the
 * pull-parser events. The last TEXT seen is kept in a variable, and each end of a PostBack,
 * CancelPostBack, Type or StartUrl element copies it into a local. When a Credential element ends
 * and the collected type matches the supported type, those locals are copied into the response.
 * The locals are never reset, so a later matching Credential overwrites an earlier one. A
 * Credential without its own StartUrl keeps the value collected before it.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.ExplicitFormsAuthResponseException
import com.pelvaro.authmanagerlite.data.model.AuthenticateResponse
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

/**
 * Parses an explicit forms authentication response.
 *
 * Only the tags that matter (PostBack, CancelPostBack, Type, StartUrl, Credential) are read;
 * all other tags are ignored.
 */
internal class ExplicitFormsAuthResponseParser @Throws(XmlPullParserException::class) constructor(input: String) : XmlPullParserBase<AuthenticateResponse>(input) {
    private val TAG = "ExplicitFormsAuthResponseParser"

    @Throws(ExplicitFormsAuthResponseException::class, IOException::class, XmlPullParserException::class)
    override fun parse(): AuthenticateResponse {
        //parse the xml and fill the bean object
        var eventType = basePullParser.eventType
        // The response is created up front. If no Credential has the supported type, it is
        // returned with only the supported type set.
        val authResp = AuthenticateResponse()
        var text = ""
        var type = ""
        var postBack = ""
        var cancelPostBack = ""
        var startUrl = ""

        // Errors thrown by next() propagate to the caller as IOException or
        // XmlPullParserException.
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val tagname = basePullParser.name

            when (eventType) {
                XmlPullParser.START_TAG -> {
                }
                // text is not cleared at START_TAG. An element with no text content, such as
                // <StartUrl/>, therefore takes the text of the most recent TEXT event.
                XmlPullParser.TEXT -> text = basePullParser.text
                XmlPullParser.END_TAG -> {
                    if (tagname == POST_BACK) {
                        postBack = text
                    } else if (tagname == CANCEL_POST_BACK) {
                        cancelPostBack = text
                    } else if (tagname == TYPE) {
                        type = text
                    } else if (tagname == START_URL) {
                        startUrl = text
                    } else if (tagname == CREDENTIAL) { //only <Credential> of the supported type is taken
                        // The comparison ignores case, so a type of "WebView" is accepted while
                        // "password" leaves the response untouched.
                        if (SUPPORTED_TYPE.equals(type, ignoreCase = true)) {
                            authResp.setPostBack(postBack)
                            authResp.setCancelPostBack(cancelPostBack)
                            authResp.setType(type)
                            authResp.setStartUrl(startUrl)
                        }
                    }
                }
            }
            eventType = basePullParser.next()
        }

        // The supported type is set whether or not any Credential matched.
        authResp.setSupportedType(SUPPORTED_TYPE)

        parsingSuccedded(TAG)

        return authResp
    }

    companion object {
        private val CREDENTIAL = "Credential"
        private val POST_BACK = "PostBack"
        private val CANCEL_POST_BACK = "CancelPostBack"
        private val TYPE = "Type"
        private val START_URL = "StartUrl"

        private val SUPPORTED_TYPE = "webview"
    }
}
