/*
 * Declares two no-argument callbacks, one for a window closing and one for readiness.
 */
package com.pelvaro.client.Receiver.ui.fragments

interface WindowEventListener {
    fun onWindowClosed()
    fun onWindowReady()
}
