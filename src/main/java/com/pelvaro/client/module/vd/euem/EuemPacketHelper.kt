/*
 * Builds the byte packets that this client sends for end-user experience metrics: a short
 * round-trip start packet, a client startup report, a reconnect count, connection details and
 * round-trip results. Every builder except the round-trip start packet begins with
 * EuemVdCommandHeader.serialize, passing the total packet size and a command number. Multi-byte
 * fields are little-endian through LittleEndianCodec, and strings are written as encoded bytes
 * followed by a zero byte. The startup builder reads the shared EuemInfo state and also appends to
 * its startup duration list.
 */
package com.pelvaro.client.module.vd.euem

import com.pelvaro.hdx.client.util.LittleEndianCodec
import app.logging2.Logger2
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Date

object EuemPacketHelper {
    /**
     * Splits a 64-bit time into two 32-bit halves; for example 0x100000005 gives hiBit 1 and loBit
     * 5. Because shr is arithmetic, a negative time keeps its sign in hiBit.
     */
    fun SplitLongInt(time: Long): TimeWithLowHighBit {
        return TimeWithLowHighBit().apply {
            val lowWordMask = 0xFFFFFFFFL
            hiBit = time shr 32
            loBit = time and lowWordMask
        }
    }

    /**
     * Returns five bytes: 5, 0, 5, 0 and then the sequence, of which only the low 8 bits are kept.
     * No command header is written here.
     */
    fun createRoundTripStartPacket(nextRoundTripSequence: Int): ByteArray {
        val packet = ByteArrayOutputStream()
        val timestamp = Date().time
        packet.write(5)
        packet.write(0)
        packet.write(5)
        packet.write(0)
        packet.write(nextRoundTripSequence)
        return packet.toByteArray()
    }

    fun createClientStartupPacket(): ByteArray {
        var timestampIncluded = 0
        // Both lengths count the encoded bytes plus one for the zero terminator written after each
        // string.
        val appNameLen = EuemInfo.appName.toByteArray().size + 1
        val launcherMechLen = EuemInfo.launchMechanismLen.toByteArray().size + 1
        // command header plus fixed fields; the strings start at this offset
        val startIndex = 18
        // For example, a 3-byte app name and a 5-byte launch mechanism give lengths 4 and 6, a
        // launch mechanism offset of 22 and a data start offset of 28.
        val launchMechanismOffset = startIndex + appNameLen
        val dataStartOffset = launchMechanismOffset + launcherMechLen

        var arrayStartupSize = EuemInfo.durationarrayStartupTime.size
        // Above version 2, four time entries are appended below, so the count sent already
        // includes them. It is taken before they are added.
        if (EuemInfo.versionClientEuem > 2) {
            timestampIncluded = 1
            arrayStartupSize += 4
        }
        // Each duration entry is a 4-byte value followed by a 1-byte id. With 2 existing entries
        // and version 3 the count is 6, giving 30 bytes and, in the example above, a packet size
        // of 4 + 6 + 18 + 30 = 58.
        val sizeofStartupDurationArray = 5 * arrayStartupSize
        val packetSize = appNameLen + launcherMechLen + startIndex + sizeofStartupDurationArray

        val pktStream = ByteArrayOutputStream(packetSize)
        EuemVdCommandHeader.serialize(pktStream, packetSize, 9)

        // The fixed fields after the header take 14 bytes: two single bytes, three uint16 fields,
        // the count and entry size bytes, and two more uint16 fields.
        pktStream.write(EuemInfo.startupFlag)
        pktStream.write(0) //padding?

        LittleEndianCodec.writeUint16(pktStream, appNameLen)
        LittleEndianCodec.writeUint16(pktStream, startIndex)
        LittleEndianCodec.writeUint16(pktStream, dataStartOffset)

        pktStream.write(arrayStartupSize)
        pktStream.write(5)

        LittleEndianCodec.writeUint16(pktStream, launcherMechLen)
        LittleEndianCodec.writeUint16(pktStream, launchMechanismOffset)

        pktStream.write(EuemInfo.appName.toByteArray())
        pktStream.write(0)
        pktStream.write(EuemInfo.launchMechanismLen.toByteArray())
        pktStream.write(0)

        if (timestampIncluded != 0) {
            //add start SCD time , current time to start up array
            var res = SplitLongInt(EuemInfo.startScdTime)
            val updateStartSCD = FrameMetricsIcaResult.duration(
                15,
                res.loBit
            )
            EuemInfo.durationarrayStartupTime.add(updateStartSCD)
            val updateStartSCDHigh = FrameMetricsIcaResult.duration(
                14, res.hiBit
            )
            EuemInfo.durationarrayStartupTime.add(updateStartSCDHigh)

            res = SplitLongInt(Date().time)
            val updateClientTime =
                FrameMetricsIcaResult.duration(17, res.loBit)
            EuemInfo.durationarrayStartupTime.add(updateClientTime)

            val updateClientTimeHigh = FrameMetricsIcaResult.duration(
                16, res.hiBit
            )
            EuemInfo.durationarrayStartupTime.add(updateClientTimeHigh)

        }

        val pos = EuemInfo.durationarrayStartupTime.size - 1
        for (arrayIdx in 0..pos) {
            // toInt keeps only the low 32 bits of each duration.
            LittleEndianCodec.writeUint32(
                pktStream,
                EuemInfo.durationarrayStartupTime[arrayIdx].durationLength.toInt()
            );
            pktStream.write(EuemInfo.durationarrayStartupTime[arrayIdx].id)

        }

        Logger2
            .info(
                "EUEM", " appName= " + EuemInfo.appName + " ," +
                        "launchMechanismLen = " + EuemInfo.launchMechanismLen + ", " +
                        "versionClientEuem = " + EuemInfo.versionClientEuem + ", " +
                        "durationarrayStartupTime size = " + EuemInfo.durationarrayStartupTime.size + "," +
                        "startupFlag = " + EuemInfo.startupFlag

            )

        val posStart = EuemInfo.durationarrayStartupTime.size - 1
        for (arrayIdx in 0..posStart) {
            Logger2
                .info(
                    "EUEM", "eueminfo id = " + EuemVcConstants.durationIds[EuemInfo.durationarrayStartupTime[arrayIdx].id] + " eueminfo duration =" + EuemInfo.durationarrayStartupTime[arrayIdx].durationLength + " "
                )
        }

        return pktStream.toByteArray()
    }

    /**
     * Six bytes in total: the header, then one byte each for the count and the type, each cut to
     * its low 8 bits.
     */
    fun createReconnectCountPacket(autoReconnectCount: Int, reconncetType: Int): ByteArray {
        val pktSize = 6
        val pktStream = ByteArrayOutputStream(pktSize)

        EuemVdCommandHeader.serialize(pktStream, pktSize, 8)
        pktStream.write(autoReconnectCount)
        pktStream.write(reconncetType)

        return pktStream.toByteArray()
    }


    @Throws(IOException::class)
    fun createConnectionInfoBuffer(
        timestamp: Int,
        sessionId: Int,
        name: String,
        address: String
    ): ByteArray {
        // command header plus fixed fields; the strings start at this offset
        var endIndex = 20
        val clientIpLen = address.toByteArray().size
        val clientTypeLen = name.toByteArray().size
        // The fixed fields after the header take 16 bytes, so the name starts at 20. For example,
        // a 3-byte name and a 9-byte address are declared as length 4 at offset 20 and length 10
        // at offset 24, for a packet of 34 bytes.
        val packetSize = endIndex + clientIpLen + 1 + clientTypeLen + 1

        val pktStream = ByteArrayOutputStream(packetSize)
        EuemVdCommandHeader.serialize(pktStream, packetSize, 4)
        LittleEndianCodec.writeUint32(pktStream, sessionId)
        LittleEndianCodec.writeUint32(pktStream, timestamp)

        LittleEndianCodec.writeUint16(pktStream, clientTypeLen + 1)
        LittleEndianCodec.writeUint16(pktStream, endIndex)
        // The address offset is placed directly after the name and its terminator, so the name
        // must be written first, as it is below.
        endIndex += (clientTypeLen + 1)

        LittleEndianCodec.writeUint16(pktStream, clientIpLen + 1)
        LittleEndianCodec.writeUint16(pktStream, endIndex)



        // toByteArray encodes UTF-8; the declared lengths above count these encoded bytes.
        pktStream.write(name.toByteArray())
        pktStream.write(0)
        pktStream.write(address.toByteArray())
        pktStream.write(0)

        return pktStream.toByteArray()
    }


    fun createRoundTripResult(icaResult: FrameMetricsIcaResult): ByteArray {
        // The 13 bytes are the header plus 9 fixed bytes: the 4-byte duration, the sequence byte,
        // the count byte, the 2-byte array offset and the entry size byte. For example, 3 entries
        // give 28 bytes.
        val packetSize =
            icaResult.durationarray.size * 5/*(sizeof(char)+sizeof(unsigned int))*/ + 13
        val pktStream = ByteArrayOutputStream(packetSize)
        EuemVdCommandHeader.serialize(pktStream, packetSize, 7)

        val res = icaResult.roundTripDuration

        LittleEndianCodec.writeUint32(pktStream, res.toInt())
        pktStream.write(icaResult.sequenceId)
        pktStream.write(icaResult.durationarray.size)
        // This is the offset at which the duration entries begin, matching the size of the fixed
        // part.
        LittleEndianCodec.writeUint16(pktStream, 13)
        pktStream.write(5)
        for (durationArr in icaResult.durationarray) {
            LittleEndianCodec.writeUint32(pktStream, durationArr.durationLength.toInt())
            pktStream.write(durationArr.id)
        }

        return pktStream.toByteArray()
    }
}
