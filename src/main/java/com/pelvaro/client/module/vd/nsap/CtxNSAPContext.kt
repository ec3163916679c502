/*
 * Provides top-level helpers for NSAP packets: a feature-flag check, reading a header from a
 * VirtualStream, building an echo reply and serializing it. A received header comes from
 * parseNSAPHeaderFromWire, constructEchoPacket copies it under command 129, and
 * parseEchoPacketToWireData lays the reply out as bytes.
 */
package com.pelvaro.client.module.vd.nsap

import com.pelvaro.client.module.vd.ArrayWriter
import com.pelvaro.client.module.vd.nsap.packet.CtxNsapPacket
import com.pelvaro.client.module.wd.VirtualStream
import app.featureflag.FeatureFlagManager
import app.logging2.Logger2
import com.pelvaro.Receiver.droid.ADDVALUEPART.R
import sessionservice.SessionManager
import java.io.EOFException

/**
 * Looks up the flag name in the session context's string resources, with false as the default.
 */
fun isNSAPEnabledInFeatureFlag(): Boolean {
    val sessionState = SessionManager.getInstance().context

    val nsapFFStatus: Boolean = FeatureFlagManager.getInstance().isFeatureEnabled(
        sessionState.resources.getString(R.string.nsapFeatureFlagName),
        false
    )
    Logger2.info("NSAP", "NSAP Feature Flag Status is $nsapFFStatus");
    return nsapFFStatus
}


fun constructEchoPacket(nsapPacket: CtxNsapPacket): CtxNsapPacket {
    var echoPacket = CtxNsapPacket()
    echoPacket.nsapHeader.command = 129
    echoPacket.nsapHeader.flagsBitMask = nsapPacket.nsapHeader.flagsBitMask
    echoPacket.nsapHeader.executionContext = nsapPacket.nsapHeader.executionContext
    echoPacket.nsapHeader.byteCount = nsapPacket.nsapHeader.byteCount
    echoPacket.jsonDataOffset = nsapPacket.jsonDataOffset
    echoPacket.jsonDataByteCount = nsapPacket.jsonDataByteCount
    // A negative count yields an empty array, and only the overlap with the source is copied, so
    // surplus target bytes stay zero.
    echoPacket.jsonData = ByteArray(echoPacket.jsonDataByteCount.coerceAtLeast(0))
    for (i in 0 until minOf(nsapPacket.jsonData.size, echoPacket.jsonData.size)) {
        echoPacket.jsonData[i] = nsapPacket.jsonData[i]
    }
    return echoPacket
}

fun parseEchoPacketToWireData(nsapPac: CtxNsapPacket): ByteArray {

    var mByteCount = nsapPac.nsapHeader.byteCount

    // header and offset fields take 12 bytes
    val tmpWireData = ByteArray(maxOf(mByteCount, 12))

    var writeIdx = 0
    writeIdx = ArrayWriter.writeInt2(tmpWireData, writeIdx, nsapPac.nsapHeader.byteCount)
    writeIdx = ArrayWriter.writeByte(tmpWireData, writeIdx, nsapPac.nsapHeader.command)
    writeIdx =
        ArrayWriter.writeByte(tmpWireData, writeIdx, nsapPac.nsapHeader.flagsBitMask)
    writeIdx = ArrayWriter.writeInt4(tmpWireData, writeIdx, nsapPac.nsapHeader.executionContext)
    writeIdx = ArrayWriter.writeInt2(tmpWireData, writeIdx, nsapPac.jsonDataOffset)
    writeIdx = ArrayWriter.writeInt2(tmpWireData, writeIdx, nsapPac.jsonDataByteCount)

    // The copy is bounded by the declared count, the real array and the room left; with byteCount
    // 20 at most 8 JSON bytes follow the 12 fixed ones.
    val copyCount = minOf(
        nsapPac.jsonDataByteCount,
        nsapPac.jsonData.size,
        tmpWireData.size - writeIdx
    )
    for (i in 0 until copyCount) {
        writeIdx = ArrayWriter.writeByte(tmpWireData, writeIdx, nsapPac.jsonData[i].toInt())
    }

    return tmpWireData
}

@Throws(EOFException::class)
fun parseNSAPHeaderFromWire(nsapVstream: VirtualStream): CtxNsapPacket {
    var nsapHdrOnly = CtxNsapPacket()
    nsapHdrOnly.nsapHeader.byteCount = nsapVstream.readInt2()
    nsapHdrOnly.nsapHeader.command = nsapVstream.readUInt1()
    nsapHdrOnly.nsapHeader.flagsBitMask = nsapVstream.readUInt1()
    nsapHdrOnly.nsapHeader.executionContext = nsapVstream.readInt4()
    return nsapHdrOnly
}
