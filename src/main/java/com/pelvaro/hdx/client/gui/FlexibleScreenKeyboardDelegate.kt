/*
 * Adapts a SoftKeyboardController to ISoftKeyboard by forwarding listener registration and state
 * reads, so every call needs the controller to be non-null.
 */
package com.pelvaro.hdx.client.gui

class FlexibleScreenKeyboardDelegate internal constructor(private val softKeyboard: SoftKeyboardController?) : ISoftKeyboard {
    override fun addWhenShown(onStateChange: ISoftKeyboard.StateListener) {
        softKeyboard!!.addWhenShown(onStateChange)
    }

    override fun addWhenHidden(onStateChange: ISoftKeyboard.StateListener) {
        softKeyboard!!.addWhenHidden(onStateChange)
    }

    override fun getState(): ISoftKeyboard.State {
        return softKeyboard!!.state
    }
}
