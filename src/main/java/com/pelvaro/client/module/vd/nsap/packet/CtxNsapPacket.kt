package com.pelvaro.client.module.vd.nsap.packet

/** The NSAP header: packet size, command, flags and the host's execution context. */
class CtxNsapHeader {
    var byteCount: Int = 0
    var command: Int = 0
    var flagsBitMask: Int = 0
    var executionContext: Int = 0
}

/** An NSAP packet: its header and the JSON data that follows it. */
class CtxNsapPacket {
    val nsapHeader = CtxNsapHeader()
    var jsonDataOffset: Int = 0
    var jsonDataByteCount: Int = 0
    var jsonData: ByteArray = ByteArray(0)
}
