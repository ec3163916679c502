/*
 * Walks an XML choice list with a pull parser and keeps the protocol and location of a choice
 * whose protocol is ExplicitForms. It returns them in an AuthChoice whose authType is set to
 * ExplicitForms in every case.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.common.exceptions.RequestTokenChoiceException
import com.pelvaro.authmanagerlite.data.model.AuthChoice
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import java.io.IOException

internal class RequestTokenChoicesParser(input: String) : XmlPullParserBase<AuthChoice>(input) {
    @Throws(RequestTokenChoiceException::class, IOException::class, XmlPullParserException::class)
    override fun parse(): AuthChoice {
        var eventType = basePullParser.eventType
        val authChoice = AuthChoice()
        // text holds the most recent text event, and protocol and location carry over from one
        // choice to the next. An empty element produces no text event, so it takes whatever text
        // came before it.
        var text = ""
        var protocol = ""
        var location = ""
        while (eventType != XmlPullParser.END_DOCUMENT) {
            val tag = basePullParser.name
            when (eventType) {
                XmlPullParser.TEXT -> text = basePullParser.text
                XmlPullParser.END_TAG -> {
                    if (tag == PROTOCOL) {
                        protocol = text
                    } else if (tag == LOCATION) {
                        location = text
                    } else if (tag == CHOICE) {
                        // A later matching choice overwrites an earlier one, so the last
                        // ExplicitForms choice wins. If none matches, protocol and location stay
                        // as AuthChoice() created them.
                        if (protocol.equals(EXPLICIT_FORMS, ignoreCase = true)) {
                            authChoice.protocol = protocol
                            authChoice.location = location
                        }
                    }
                }
            }
            eventType = basePullParser.next()
        }
        authChoice.authType = EXPLICIT_FORMS
        parsingSuccedded(TAG)
        return authChoice
    }

    private val TAG = "RequestTokenChoicesParser"
    private val CHOICE = "choice"
    private val PROTOCOL = "protocol"
    private val LOCATION = "location"
    private val EXPLICIT_FORMS = "ExplicitForms"
}
