package com.pelvaro.client.Receiver.logger.views

/**
 * What the report form's rows tell their screen: a row was tapped, or a row's value changed.
 */
interface ItemCallback {
    fun onPositionClicked(position: Int)
    fun onReportValueChanged(key: Int, value: Any?)
}
