package com.pelvaro.hdx.client.gui

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import render.RenderParams

/**
 * Mutable holder whose viewportInfo stays null until it is assigned.
 */
class ViewportHolder internal constructor() : RenderParams {
    override var viewportInfo: ViewportInfo? = null
}
