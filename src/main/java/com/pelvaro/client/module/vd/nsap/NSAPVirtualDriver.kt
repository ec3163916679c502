/*
 * Handles one channel packet per processCommand call. A header is parsed from vStream, and for
 * command 1 the payload's offset, byte count and bytes are read into that packet. When the
 * header's executionContext is positive, the packet from constructEchoPacket is serialized and
 * written back on the same stream. Other commands are only logged.
 */
package com.pelvaro.client.module.vd.nsap

import android.content.Context

import app.logging2.Logger2

import com.pelvaro.client.module.vd.VirtualDriver
import com.pelvaro.client.module.vd.VirtualDriverParameters
import com.pelvaro.client.module.vd.nsap.packet.CtxNsapPacket
import com.pelvaro.client.module.wd.VirtualStream
import com.pelvaro.hdx.client.icaprofile.PropertySource

import java.io.EOFException

class NSAPVirtualDriver : VirtualDriver(NSAPVdParam) {
    private var context: Context? = null
    override fun initialize(profile: PropertySource?) {
        Logger2.info("NSAP", "NSAP Initialize Called")
    }

    @Throws(EOFException::class)
    override fun processCommand() {
        Logger2.info("NSAP", "Process Command of NSAP VD Called")
        var nsapHeader: CtxNsapPacket

        try {
            nsapHeader = parseNSAPHeaderFromWire(vStream)
            // Command 1 carries host-to-client data
            if (nsapHeader.nsapHeader.command == 1) {
                processNSAPDataH2C(vStream, nsapHeader)
            } else {
                Logger2.info(
                    "NSAP",
                    "NSAP Unknown Command " + nsapHeader.nsapHeader.command
                )
            }
        } catch (t: Throwable) {
            // Only Errors and EOFException reach the caller; any other exception is swallowed, so
            // a malformed packet just ends this call.
            if (t is java.lang.Error || t is EOFException) throw t
        }
    }

    @Throws(EOFException::class)
    fun processNSAPDataH2C(
        vStream: VirtualStream,
        nsapPacket: CtxNsapPacket
    ) {
        nsapPacket.jsonDataOffset = vStream.readInt2()
        nsapPacket.jsonDataByteCount = vStream.readInt2()

        // The loop reads exactly jsonDataByteCount bytes, one per readByte call; a count of 5
        // reads 5 bytes, and 0 gives an empty array with no reads.
        nsapPacket.jsonData = ByteArray(nsapPacket.jsonDataByteCount)
        var i: Int = 0
        while (i < nsapPacket.jsonDataByteCount) {
            nsapPacket.jsonData[i] = vStream.readByte()
            i++
        }

        // Zero or negative executionContext means no reply is written.
        if (nsapPacket.nsapHeader.executionContext > 0) {
            val echoPacket = constructEchoPacket(nsapPacket)
            val echoBytePacket = parseEchoPacketToWireData(echoPacket)
            vStream.writeBytes(echoBytePacket, 0, echoBytePacket.size)
        }
    }

    fun setContextForNSAPVD(appContext: Context) {
        context = appContext
    }

    /**
     * Replaces the inherited vStream that processCommand reads from and the echo is written to.
     */
    fun setMockVirtualStream(virtualStream: VirtualStream) {
        vStream = virtualStream
    }

    companion object {
        /**
         * Kept in the companion so the superclass constructor call can use it.
         */
        val NSAPVdParam = VirtualDriverParameters(
            "CTXNSAP",
            1,
            1,
            "CTXNSAP",
            8192,
            1,
            0
        )
    }
}
