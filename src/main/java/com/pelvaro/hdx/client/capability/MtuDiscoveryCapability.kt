/*
 * Parses and serializes an 8-byte MTU discovery record. Bytes 4 and 5 hold the starting MSS as a
 * little-endian 16-bit value, and byte 6 holds a version. The parsing constructor keeps the
 * profile passed in. negotiate then builds the reply from that profile's udtMSS settings rather
 * than from the MSS the server sent.
 */
package com.pelvaro.hdx.client.capability

import com.pelvaro.hdx.client.icaprofile.PropertySource

class MtuDiscoveryCapability : Capability
{
    var startMss: Int = 1024
        private set
    var version: Int = 0
        private set
    private var profile: PropertySource? = null

    constructor(packet: ByteArray, index: Int, profile: PropertySource?) {
        gID = Capability.CAPABILITY_MTU_DISCOVERY
        this.profile = profile
        // Bytes 4 and 5 form an unsigned little-endian value, so bytes 0x00 and 0x04 give 0x0400,
        // which is 1024. The masks keep a high bit in either byte from sign-extending.
        startMss = packet[index + 4].toInt() and 0xFF
        startMss = startMss or ((packet[index + 5].toInt() and 0xFF) shl 8)
        version = packet[index + 6].toInt()
    }

    override fun getBytes(): ByteArray
    {
        val packet = ByteArray(SIZE)
        packet[0] = SIZE.toByte()
        packet[1] = 0x00
        packet[2] = gID.toByte()
        packet[3] = 0x00
        // Low byte first, matching the parse. Bits above 16 are dropped, so 70000 is sent as 4464.
        packet[4] = startMss.toByte()
        packet[5] = (startMss shr 8).toByte()
        packet[6] = version.toByte()
        packet[7] = 0x00
        return packet
    }

    override fun getID(): Int
    {
        return gID
    }

    constructor() {
        gID = Capability.CAPABILITY_MTU_DISCOVERY
    }

    // version is not copied and stays 0. startMss comes only from the server instance's profile,
    // through the lookup below.
    private constructor(capability: MtuDiscoveryCapability) {
        gID = Capability.CAPABILITY_MTU_DISCOVERY

        // A plain udtMSS entry wins over the user WFClient one, which falls back to 1024
        val prop = capability.profile
        startMss = PropertySource.PropertyReader.getInt(prop, "udtMSS", 10,
                PropertySource.PropertyReader.getInt(prop, PropertySource.PropertyReader.buildKey("user", "WFClient", "udtMSS"), 10, 1024))
    }

    override fun equals(b: Capability): Boolean
    {
        return false
    }

    override fun negotiate(serverCap: Capability): Capability?
    {
        if (serverCap is MtuDiscoveryCapability)
            return MtuDiscoveryCapability(serverCap)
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
