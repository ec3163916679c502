/*
 * Holds six process-wide boolean flags about gateway and CGP connectivity in a singleton object.
 * Callers raise five of them one way through the mark methods and set the detect-string flag
 * directly, then query them together through allFlagsSet. Only reset returns every flag to its
 * initial value, so the state persists between connections until reset is called.
 */
package app.network.ica

import app.logging2.Logger2

/**
 * Tracks network state flags related to ICA gateway/CGP connectivity.
 */
object IcaNetworkState {
    private var cgpStatusConnected = false
    private var udpUsed = false
    private var hdxOverUdpPreferred = false
    private var cgpFinishRequestReceived = false
    private var connectedViaGateway = false
    /**
     * Starts true, unlike the other five, and reset restores it to true, so allFlagsSet depends
     * only on the other five until a caller clears this flag.
     */
    private var icaDetectStringPending = true

    @JvmStatic
    fun allFlagsSet(): Boolean {
        // Logs all six flags before evaluating, so every check leaves a debug trace even when the
        // result is false.
        logState()
        return cgpStatusConnected &&
                udpUsed &&
                hdxOverUdpPreferred &&
                cgpFinishRequestReceived &&
                connectedViaGateway &&
                icaDetectStringPending
    }

    @JvmStatic
    fun isIcaDetectStringPending(): Boolean = icaDetectStringPending

    @JvmStatic
    fun markCgpFinishRequestReceived() {
        cgpFinishRequestReceived = true
    }

    @JvmStatic
    fun markCgpStatusConnected() {
        cgpStatusConnected = true
    }

    @JvmStatic
    fun markHdxOverUdpPreferred() {
        hdxOverUdpPreferred = true
    }

    @JvmStatic
    fun setIcaDetectStringPending(pending: Boolean) {
        icaDetectStringPending = pending
        // Logs the same fixed banner whatever value was passed.
        Logger2.debug("Network", "******* ICA Detect string *******")
    }

    @JvmStatic
    fun markConnectedViaGateway() {
        connectedViaGateway = true
    }

    @JvmStatic
    fun markUdpUsed() {
        udpUsed = true
    }

    @JvmStatic
    fun logState() {
        Logger2.debug("Network", "isCGPStatusConnected = $cgpStatusConnected")
        Logger2.debug("Network", "isUDPUsed = $udpUsed")
        Logger2.debug("Network", "isHDXOverUDPIsPreferred = $hdxOverUdpPreferred")
        Logger2.debug("Network", "didWeReceiveCGPFinishRequestFromServer = $cgpFinishRequestReceived")
        Logger2.debug("Network", "isConnectedViaGateway = $connectedViaGateway")
        Logger2.debug("Network", "haveNotSeenIcaDetectString = $icaDetectStringPending")
    }

    @JvmStatic
    fun reset() {
        cgpStatusConnected = false
        udpUsed = false
        hdxOverUdpPreferred = false
        cgpFinishRequestReceived = false
        connectedViaGateway = false
        icaDetectStringPending = true
    }
}
