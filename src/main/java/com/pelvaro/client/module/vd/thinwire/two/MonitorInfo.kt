/*
 * Holds one monitor's bounds and work area as rects, with a fixed 32-byte size.
 */
package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.client.module.vd.twi.TwiStruct.TwiRect

const val UINT16_SIZE = 16

class MonitorInfo(val rect: TwiRect, val workArea: TwiRect) {

    fun size(): Int {
        //size is always constant = 32bytes
        return 32
    }

}
