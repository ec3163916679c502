package com.pelvaro.hdx.client.gui

import cursor.CursorLocation

/** Lays the cursor view out at the cursor location. */
class DelegatingViewWrapper(cursorLocation: CursorLocation) :
    ViewLayoutListener(cursorLocation)
