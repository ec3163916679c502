package com.pelvaro.browserview.ui

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

/**
 * The web view that a [BrowserView] frames; the app's web views (TunnelledWebView and CWebView)
 * extend it.
 */
open class BrowserWebView : WebView {

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
}
