package com.pelvaro.workspace.helper.discovery

import android.util.Xml
import com.pelvaro.workspace.helper.KoinAware
import com.pelvaro.workspace.helper.common.ILogger
import org.koin.core.inject
import org.xmlpull.v1.XmlPullParser
import java.io.StringReader

/** Parses one XML answer of the store into T with a pull parser set on the text. */
abstract class XmlResponseParser<T>(input: String) : KoinAware {
    protected val parser: XmlPullParser = Xml.newPullParser().apply { setInput(StringReader(input)) }
    protected val logger: ILogger by inject()

    abstract fun parse(): T
}
