package com.pelvaro.client.module.vd.thinwire.two

import com.pelvaro.client.module.vd.ArrayWriter

/**
 * The client's monitors as the graphics channel reports them: their count, the primary one, then
 * each monitor's rect and work area.
 */
class MonitorLayoutInfo(val monitorCount: Byte, val primaryMonitor: Byte, val monitors: Array<MonitorInfo?>) {

    /** The layout as the monitor-info update packet carries it. */
    fun getMonitorLayOutInfo(): ByteArray {
        val out = ByteArray(2 + monitors.sumOf { it?.size() ?: 0 })
        var i = ArrayWriter.writeByte(out, 0, monitorCount)
        i = ArrayWriter.writeByte(out, i, primaryMonitor)
        for (m in monitors) {
            if (m != null) {
                i = m.rect.write(out, i)
                i = m.workArea.write(out, i)
            }
        }
        return out
    }

    /** The same fields as a capability: "sizeArr" holds each field's size, "valueArr" its value. */
    fun formCapStructure(): HashMap<String, Any> {
        val sizes = ArrayList<Int>()
        val values = ArrayList<Int>()
        sizes += 1; values += monitorCount.toInt()
        sizes += 1; values += primaryMonitor.toInt()
        for (m in monitors) {
            if (m == null) continue
            for (r in arrayOf(m.rect, m.workArea)) {
                for (v in intArrayOf(r.left, r.top, r.right, r.bottom)) {
                    sizes += 4; values += v
                }
            }
        }
        return hashMapOf("sizeArr" to sizes.toIntArray(), "valueArr" to values.toIntArray())
    }
}
