/*
 * Stores one viewport description for rendering code; it stays null until setViewportInfo is
 * called, and each call replaces it.
 */
package com.pelvaro.hdx.client.gui

import com.pelvaro.client.module.vd.mobilevc.ViewportInfo
import render.RenderParams

class ViewportHolder internal constructor() : RenderParams {
    private var viewportInfo: ViewportInfo? = null

    override fun getViewportInfo(): ViewportInfo? = viewportInfo

    override fun setViewportInfo(viewport: ViewportInfo?) {
        viewportInfo = viewport
    }
}
