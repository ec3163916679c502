/*
 * Gives XML parsers a namespace-aware pull parser already set on the input string, plus a debug
 * log call that subclasses use to mark a finished parse.
 */
package com.pelvaro.authmanagerlite.data.parser

import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.IOException
import java.io.StringReader

internal abstract class XmlPullParserBase<T>(input: String) : AMLKoinComponent {
    @Throws(XmlPullParserException::class, IOException::class)
    internal abstract fun parse(): T
    private val factory: XmlPullParserFactory
    private val logger: ILogger by inject()
    protected val basePullParser: XmlPullParser

    protected fun parsingSuccedded(tag: String) {
        logger.debug(tag, "Parsing finished...")
    }

    init {
        factory = XmlPullParserFactory.newInstance()
        // With namespaces on, name returns the local tag name without any prefix, which is what
        // subclasses compare against.
        factory.isNamespaceAware = true
        basePullParser = factory.newPullParser()
        basePullParser.setInput(StringReader(input))
    }
}
