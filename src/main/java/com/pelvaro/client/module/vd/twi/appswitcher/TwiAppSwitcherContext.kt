/*
 * Reads preview packets from a virtual stream and turns their compressed payload into window
 * preview bitmaps. Raw preview data is kept per host id in a concurrent map, where an extended
 * packet can be checked for an unfinished merge. parseBitmapRawDataAsync finds the window for a
 * host id and runs the decode on that window's executor. The decode goes through native RLE
 * decompression and the bitmap parser, then sets the result on the window.
 * parseTwiPreviewPacketFromWire reads the header fields in a fixed order, then the preview bytes,
 * then skips whatever is left of the packet.
 */
package com.pelvaro.client.module.vd.twi.appswitcher

import android.graphics.Bitmap
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowInfo
import com.pelvaro.client.module.vd.twi.twiWindowManager.TwiWindowManager
import com.pelvaro.client.module.wd.VirtualStream
import java.io.EOFException
import java.util.concurrent.ConcurrentHashMap
import app.logging2.Logger2

class TwiAppSwitcherContext {
companion object{

    val TAG: String = "TwiAppSwitcherContext"

    fun getRawDataFromMap(hostID: Int): TwiPreviewRawData? {
        return previewRawDataMap[hostID];
    }
    /**
     * True only while a stored packet is extended but its merge is not yet complete; a host with
     * no stored packet gives false.
     */
    fun isPreviewRawDataBeingMerged(hostId: Int): Boolean {
        val packet: TwiPreviewRawData?  = getRawDataFromMap(hostId);
        if(packet != null)
        {
            return packet.isPacketExtended() && !packet.isPacketMergeComplete();
        }
        return false;
    }
     fun parseBitmapRawDataAsync(rawData: TwiPreviewRawData) {


        // The window store is keyed by Long, so the Int host id is widened. With no window for the
        // host, no parse is scheduled.
        val windowInfo: TwiWindowInfo? = TwiWindowManager.getWindowStore()[rawData.getHostID().toLong()] as TwiWindowInfo?
            if (windowInfo != null) {
            // Parsing runs on the window's own executor, not on the caller's thread.
            windowInfo.bitmapParseExecutor.execute {
            parseBitmapRawDataInternal(rawData, windowInfo)
            }
        }
    }
    val previewRawDataMap = ConcurrentHashMap<Int, TwiPreviewRawData>(); // Mapping host id (WindowHandle) with raw preview data
    /**
     * Replaces any earlier entry for the same host and returns that previous entry, or null if
     * there was none.
     */
    fun addRawDataToMap(rawData:TwiPreviewRawData) :TwiPreviewRawData? {

        return previewRawDataMap.put(rawData.getHostID(), rawData);
    }
     fun decompressRLEWindow(pSrc: ByteArray?, ulSrcLen: Int): ByteArray?{
         return decompressRLEWindowNative(pSrc, ulSrcLen);
     }

     private external fun decompressRLEWindowNative(pSrc: ByteArray?, ulSrcLen : Int) : ByteArray?
     fun parseBitmapRawDataInternal(rawData: TwiPreviewRawData, windowInfo: TwiWindowInfo): Boolean {


            val data: ByteArray = rawData.getPreviewDataBytes()

        var returnStatus :Boolean = true
        Logger2.debug(
            "AppSwitcherFeature Performance",
            "preview decompression begins, appID: " + rawData.getHostID() + ", App Name: " + windowInfo.getAppName()+", size: "+data.size
        )

        val decompressionStartTime: Long = System.currentTimeMillis()
        // A null bitmap from the parser, for any reason, is treated as failure below.
        val bitmap: Bitmap? = AppSwitcherBitmapParser.processDecompressedBitmap(
            decompressRLEWindow(
                data,
                data.size
            ),
            rawData.isDifferentialBitmap(),
            rawData.getHostID()
        )
        val decompressionEndTime: Long = System.currentTimeMillis()

        Logger2.debug("AppSwitcherFeature Performance","preview decompression end,timing="+(decompressionEndTime-decompressionStartTime)+" ms")

            if (bitmap == null) {
                Logger2.debug(TAG,"Bitmap Generation Failed returned null")
                returnStatus = false

            }
            else

            {
                    // Only a successful parse replaces the window's preview; on failure the
                    // earlier bitmap is left in place.
                    windowInfo.setPreviewBitmap(bitmap)

            }
            return returnStatus
    }


    @Throws(EOFException::class)
    fun parseTwiPreviewPacketFromWire(virtualStream: VirtualStream, previewPacket: TwiPreviewPacket, packetLength: Int): Int {
        // length counts the bytes of this packet that are still unread and shrinks after each read
        // or skip.
        var length = packetLength

        var offset = 0

        previewPacket.setHostID(virtualStream.readInt4())
        previewPacket.setExtraFlags(virtualStream.readInt2())
        previewPacket.setPreviewInfoOffset(virtualStream.readInt2())
        previewPacket.setPreviewInfoByteCount(virtualStream.readInt2())
        length -= 10
        // With both flags set, the header also carries the extended data total byte count
        if ((previewPacket.getExtraFlags() and 0x40) != 0 && previewPacket.getExtraFlags() and 0x80 != 0) {
            previewPacket.setExtendedDataTotalByteCount(virtualStream.readInt4())
            length -= 4
        }
        // packetLength - length is the number of header bytes consumed so far (10, or 14 with the
        // extended count). For example, 10 consumed with an info offset of 14 gives an offset of 4,
        // and those 4 bytes are skipped. Only positive results are skipped.
        offset = previewPacket.getPreviewInfoOffset() - (packetLength - length)
        if (offset > 0) // protect against negative seeks
        {
            length -= offset
            virtualStream.skipBytes(offset)
        }
        if ((previewPacket.getExtraFlags() and 0x2000) != 0) {
            previewPacket.setDifferentialBitmap(true)
        }
        // With flag 0x80, the byte count is capped at the bytes still unread: a count of 500 with
        // 300 left reads 300. Without it, the cap is packetLength minus the info offset: 200 minus
        // 14 caps a count of 500 at 186.
        offset = if ((previewPacket.getExtraFlags() and 0x80) != 0) {
            if (previewPacket.getPreviewInfoByteCount() > length) length else previewPacket.getPreviewInfoByteCount()
        } else {
            if (previewPacket.getPreviewInfoByteCount() > packetLength - previewPacket.getPreviewInfoOffset()) packetLength - previewPacket.getPreviewInfoOffset() else previewPacket.getPreviewInfoByteCount()
        }
        if (offset > 0) {

            previewPacket.setCurrentPacketPreviewData(ByteArray(offset))
            virtualStream.readBytes(previewPacket.getCurrentPacketPreviewData(), 0, offset)
            length -= offset
        }
        // Any trailing bytes are skipped so the stream ends up at the next packet. The returned
        // value is that leftover count, or zero or less when nothing was left.
        if (length > 0) virtualStream.skipBytes(length)
        return length
    }

    val TwiAppSwitcherContextTag: String = "TwiAppSwitcherContext"
}
}
