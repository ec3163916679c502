/*
 * Reads and writes an 8-byte capability record that carries three one-byte resize values. Byte 0
 * holds the length, byte 2 holds the capability id, and bytes 4 to 6 hold outBufLengthResize,
 * sSLOverheadResize and cgpOverheadResize. The parsing constructor fills the values from a
 * received packet. negotiate copies a server instance's values into a new one, and getBytes
 * serializes them back in the same layout.
 */
package com.pelvaro.hdx.client.capability

import app.logging2.Logger2

class BufferResizeCap : Capability {
    var outBufLengthResize : Int
        private set
    var sSLOverheadResize : Int
        private set
    var cgpOverheadResize : Int
        private set

    constructor(packet: ByteArray, index: Int) {
        gID = Capability.CAPABILITY_BUFFER_RESIZE
        // index is the first byte of the record. toInt() sign-extends, so 0xFF reads as -1, and
        // toByte() in getBytes writes it back unchanged.
        outBufLengthResize = packet[index + 4].toInt()
        sSLOverheadResize = packet[index + 5].toInt()
        cgpOverheadResize = packet[index + 6].toInt()
    }

    override fun getBytes(): ByteArray {
        val packet = ByteArray(SIZE)
        packet[0] = SIZE.toByte()
        packet[1] = 0x00
        packet[2] = gID.toByte()
        packet[3] = 0x00
        packet[4] = outBufLengthResize.toByte()
        packet[5] = sSLOverheadResize.toByte()
        packet[6] = cgpOverheadResize.toByte()
        packet[7] = 0x00
        Logger2.debug("MTU-Discovery",  "BufferResizeCap is sent successfully in packet init response")
        return packet

    }

    override fun getID(): Int {
        return gID
    }

    /**
     * The class has no primary constructor, so this block runs at the start of every secondary
     * constructor, before that constructor's body. The packet and copy constructors overwrite
     * these defaults; the no-argument constructor keeps 1, 1 and 0.
     */
    init {
        sSLOverheadResize = 1
        cgpOverheadResize = 0
        outBufLengthResize = 1
    }

    constructor() {
        gID = Capability.CAPABILITY_BUFFER_RESIZE
    }

    private constructor(cap: BufferResizeCap) {
        gID = Capability.CAPABILITY_BUFFER_RESIZE
        outBufLengthResize = cap.outBufLengthResize
        sSLOverheadResize = cap.sSLOverheadResize
        cgpOverheadResize = cap.cgpOverheadResize
    }

    override fun equals(b: Capability): Boolean {
        return false
    }

    override fun negotiate(serverCap: Capability): Capability?
    {
        if (serverCap is BufferResizeCap)
            // Echoes the server's three values back instead of choosing its own.
            return BufferResizeCap(serverCap)
        else
            return null
    }

    override fun size(): Int
    {
        return SIZE
    }

    companion object {
        private const val SIZE = 8
    }
}
