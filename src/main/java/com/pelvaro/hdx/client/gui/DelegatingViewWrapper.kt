package com.pelvaro.hdx.client.gui

import cursor.CursorLocation

class DelegatingViewWrapper(cursorLocation: CursorLocation) :
    LayoutBase(cursorLocation) {

    /**
     * Only forwards to the base class.
     */
    override fun onViewCreated(view: DelegatingView, id: Int) {
        super.onViewCreated(view, id)
    }
}
